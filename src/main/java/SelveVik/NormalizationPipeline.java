/*
 * Builds an ordered list of query-tree processors from a set of enabled options and runs them one
 * after another over a single command node. normalize clears and refills the list through
 * addRulesFor. addRulesFor checks each option flag in a fixed order and calls addRule, which maps
 * the matching key to a processor built with the shared dialect lookup, the error list and, for
 * some keys, the connection view. The order of the checks in addRulesFor is therefore the order in
 * which the rewrites run. When the Normalizer debug flag is set, the command is printed before,
 * between and after the steps, tagged with a per-thread counter and the thread id.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

final class NormalizationPipeline {
  /**
   * Processors in execution order. Only addRule appends to it, and normalize resets it at the
   * start of each call.
   */
  private ArrayList<ElementProcessor> normalizers = new ArrayList<ElementProcessor>();
  private final NormalizeOptions options;
  private final ConnectionView schema;
  /**
   * Passed unchanged to every processor, so all of them share the caller's list.
   */
  private final List<Exception> errors;
  /**
   * Holds the constructor's params argument. It is handed to every processor except the
   * dummy-table one.
   */
  private final SchemaLookup dialect;
  /**
   * Per-thread count used only to label debug output. It starts at 0 and goes up by one on each
   * debug-enabled normalize call on that thread.
   */
  private static final ThreadLocal<Integer> nestingDepth = ThreadLocal.withInitial(() -> 0);

  /**
   * Stores references only. No processors are built until normalize runs, so the option flags are
   * read at normalize time, not here.
   */
  public NormalizationPipeline(NormalizeOptions options, ConnectionView schema, SchemaLookup params, List<Exception> errors) {
    this.options = options;
    this.schema = schema;
    this.errors = errors;
    this.dialect = params;    
  }

  public void normalize(ResultNode command) {
    

    // The list is cleared and rebuilt from the options on each call, so rules from earlier calls
    // on this instance do not run again.
    normalizers.clear();
    // Flags are read from options on each call rather than once at construction.
    addRulesFor(options);

    //only debug
    int nestingNum = 0;
    // Fetched on every call even when debug is off, though only the debug messages use it.
    long threadId = StringUtil.currentThreadId();
    // With debug off the loop below still runs every processor; only the printing and the counter
    // update are skipped.
    if (Normalizer.debug) {
        // The counter is read, bumped and stored back, so repeated or nested calls on the same
        // thread print increasing numbers, while other threads keep their own count.
        nestingNum = nestingDepth.get();
        nestingNum++;
        nestingDepth.set(nestingNum);

        System.out.println("***** Entering normalization " + nestingNum +
        " (Thread Id: " + threadId+ ") *****");
        System.out.println(command.toString());
    }

      // begin processing
      for (ElementProcessor processor : normalizers) {
          // Each processor receives the same command object in list order, so any change one makes
          // to it is what the next one sees.
          processor.process(command);
          if (Normalizer.debug) {
              System.out.println("***** After <" + processor.getContext() +
              ">  (Normalization: " + nestingNum + "; Thread Id: " + threadId+ ") *****");
              System.out.println(command.toString());
          }
      }

    if (Normalizer.debug) {
        System.out.println("***** Exiting normalization " + nestingNum +
        " (Thread Id: " + threadId+ ") *****\r\n");
      } 
  }

  /**
   * The order of the checks below fixes the run order. For example, when ConcatFlatten and
   * ExpandAsterisk are both enabled, ConcatFlattenRule is added, and so runs, before
   * AsteriskExpandingVisitor.
   */
  private void addRulesFor(NormalizeOptions options) {
    // Only the first enabled implicit-join style is used. If the comma-join and cross-join flags
    // are both true, only ImplicitCommaJoin is added and the cross-join flag is never consulted.
    if (options.useImplicitCommaJoin()) addRule(OptionKey.ImplicitCommaJoin);
    else if (options.useImplicitNaturalJoin()) addRule(OptionKey.ImplicitNaturalJoin); 
    else if (options.useImplicitCrossJoin()) addRule(OptionKey.ImplicitCrossJoin); 
    else if (options.useImplicitInnerJoin()) addRule(OptionKey.ImplicitInnerJoin);

    if (options.useConcatFlatten()) addRule(OptionKey.ConcatFlatten);
    if (options.useOperationExpression()) addRule(OptionKey.OperationExpression);
    if (options.useAnonymousAlias()) addRule(OptionKey.AnonymousAlias);
    if (options.useExpandAsterisk()) addRule(OptionKey.ExpandAsterisk);
    if (options.useAppendNestedQueryTableName()) addRule(OptionKey.AppendNestedQueryTableName);
    if (options.useRightJoin()) addRule(OptionKey.RightJoin);
    if (options.useNestedJoin()) addRule(OptionKey.NestedJoin);
    if (options.useEquiInnerJoin()) addRule(OptionKey.EquiInnerJoin);
    if (options.useRemoveDistinctIfColumnUnique()) addRule(OptionKey.RemoveDistinctIfColumnUnique);
    if (options.useStrExprOrderBy()) addRule(OptionKey.StrExprOrderBy);
    if (options.useCriteriaWithSubQuery()) addRule(OptionKey.CriteriaWithSubQuery);
    // EXISTS is checked before IN, so when both are on, SemiJoinExistsRewriter runs before
    // JoinPlanRunner.
    if (options.useSemiAntiJoinExists()) addRule(OptionKey.SemiAntiJoinEXISTS);
    if (options.useSemiAntiJoinIn()) addRule(OptionKey.SemiAntiJoinIN);

    if (options.useFormulaAlias()) addRule(OptionKey.FormulaAlias);
    if (options.useTableExprWithQuery()) addRule(OptionKey.TableExprWithQuery);
    if (options.useRemoveDistinctIfColumnUnique()) addRule(OptionKey.RemoveDistinctIfColumnUnique);
    if (options.useConstantColumn()) addRule(OptionKey.ConstantColumn);
    if (options.useDistinct()) addRule(OptionKey.Distinct);
    if (options.useReplaceAliasInGroupBy()) addRule(OptionKey.ReplaceAliasInGroupBy);
    if (options.useReplaceAliasInOrderBy()) addRule(OptionKey.ReplaceAliasInOrderBy);
    if (options.useReplaceAliasInHaving()) addRule(OptionKey.ReplaceAliasInHaving);    
    if (options.useReplaceByAliasInGroupBy()) addRule(OptionKey.ReplaceByAliasInGroupBy);
    if (options.useReplaceByAliasInOrderBy()) addRule(OptionKey.ReplaceByAliasInOrderBy);
    if (options.useReplaceByAliasInHaving()) addRule(OptionKey.ReplaceByAliasInHaving);    
    if (options.useConstantInGroupBy()) addRule(OptionKey.ConstantInGroupBy);  
    if (options.useCountDistinct()) addRule(OptionKey.Count_Distinct);  
    if (options.useCriteriaInJoin()) addRule(OptionKey.CriteriaInJoin);
    if (options.usePredictTrue()) addRule(OptionKey.PredictTrue);
    if (options.useDistinctFrom()) addRule(OptionKey.DistinctFrom);    
    if (options.useCriteriaWithNot()) addRule(OptionKey.CriteriaWithNot);
    if (options.useReplaceCaseWithNotIn()) addRule(OptionKey.ReplaceCaseWithNotIn); 
    if (options.useCriteria()) addRule(OptionKey.Criteria); 
    if (options.useCombineCriteria()) addRule(OptionKey.CombineCriteria); 
    if (options.useContradictoryCriteria()) addRule(OptionKey.ContradictoryCriteria); 
    if (options.useMinimizeCriteria()) addRule(OptionKey.MinimizeCriteria); 
    if (options.useWrapSubExpr()) addRule(OptionKey.WrapSubExpr);
    if (options.useFixUniqueAlias()) addRule(OptionKey.FixUniqueAlias);
    if (options.useFunctionSubstitute()) addRule(OptionKey.FunctionSubstitute); 
    if (options.useCoreFunctionSubstitute()) addRule(OptionKey.CoreFunctionSubstitute); 
    if (options.useDummyTable()) addRule(OptionKey.DummyTable);   
    if (options.useResolveObjectNames()) addRule(OptionKey.ResolveObjectNames); 
    if (options.useAnnotateTableName()) addRule(OptionKey.AnnotateTableName);
    if (options.useEmptyGroupBy()) addRule(OptionKey.EmptyGroupBy); 
    if (options.useFullOuterJoin()) addRule(OptionKey.FullOuterJoin);
    if (options.useResolveTableAlias()) addRule(OptionKey.ResolveTableAlias);
    if (options.useRemoveCatalogColumnQualifier()) addRule(OptionKey.RemoveCatalogColumnQualifier);    
    if (options.useReplaceAliasInProjection()) addRule(OptionKey.ReplaceAliasInProjection); 
    if (options.useReplaceOrLogicalOperatorWithInClause()) addRule(OptionKey.ReplaceOrLogicalOperatorWithInClause);
    if (options.useTransformMaxFunction()) addRule(OptionKey.TransformMaxFunction); 
    if (options.useTransformMinFunction()) addRule(OptionKey.TransformMinFunction); 
    if (options.useComparisonQuantifier()) addRule(OptionKey.ComparisonQuantifier);    
    if (options.useMinimizeIsnullKeyColumn()) addRule(OptionKey.MinimizeIsnullKeyColumn); 
    if (options.useTransformLikeToEquals()) addRule(OptionKey.TransformLikeToEquals);     
    if (options.useTableauOperator()) addRule(OptionKey.TableauOperator);
    // This is the last check, so when enabled the GuardedVisitor runs after every other processor.
    if (options.useOffsetNormalizer()) addRule(OptionKey.OffsetNormalizer);    
  }

  /**
   * Maps one key to a new processor and appends it to normalizers. A key without a case here adds
   * nothing, since the switch has no default branch.
   */
  private void addRule(OptionKey key) {
    switch (key) {
      // All four implicit-join keys build the same class, which is given the key itself.
      case ImplicitCommaJoin:
      case ImplicitNaturalJoin: 
      case ImplicitCrossJoin: 
      case ImplicitInnerJoin: 
        normalizers.add(new ImplicitJoinBuilder(key, dialect, errors));
        break;

      case TableExprWithQuery: 
        normalizers.add(new QueryRewriteRunner(key, dialect, errors));
        break;

      case CriteriaWithSubQuery: 
        normalizers.add(new CriteriaWithSubQueryVisitor(dialect, errors));
        break;

      case CriteriaWithNot: 
        normalizers.add(new CriteriaWithNotRule(dialect, errors));
        break;

      case ReplaceCaseWithNotIn: 
          normalizers.add(new NotInRewriteRule(dialect, errors));
        break;

      case Criteria: 
        normalizers.add(new CriteriaTask(dialect, errors));
        break;

      case ResolveTableAlias: 
        normalizers.add(new TableAliasResolver(dialect, errors));
        break;

      case FixUniqueAlias: 
          normalizers.add(new UniqueAliasFixer(dialect, errors));
          break;

      case CriteriaInJoin: 
          normalizers.add(new CriteriaInJoinVisitor(dialect, errors));
          break;

      case OperationExpression: 
          normalizers.add(new OperationExpressionVisitor(dialect, errors));
          break;

      case AppendNestedQueryTableName:
          normalizers.add(new NestedQueryTableNameAppender(dialect, errors));
          break;

      case RightJoin: 
          normalizers.add(new RightJoinRule(dialect, errors));
          break;

      case CombineCriteria:
          normalizers.add(new CombineCriteriaFilter(dialect, errors));
          break;

      case ContradictoryCriteria:
          normalizers.add(new ContradictoryCriteriaChecker(dialect, errors));
          break;

      // One of the keys whose processor also receives the connection view. The others are the two
      // function-substitution keys, the min and max transforms, and OffsetNormalizer.
      case MinimizeCriteria:
          normalizers.add(new MinimizeCriteriaVisitor(dialect, schema, errors));
          break;

     case ConstantColumn: 
          normalizers.add(new ConstantColumnProcessor(dialect, errors));
          break;

      case EmptyGroupBy: 
          normalizers.add(new GroupByValidator(dialect, errors));
          break;

     case FormulaAlias: 
          normalizers.add(new AliasFormulaTask(dialect, errors));
          break;

      case NestedJoin:
          normalizers.add(new NestedJoinVisitor(dialect, errors));
          break;

      case Distinct: 
          normalizers.add(new DistinctRowFilter(dialect, errors));
          break;
      case DistinctFrom: 
          normalizers.add(new DistinctFromVisitor(dialect, errors));
          break;
      case Count_Distinct: 
          normalizers.add(new CountDistinctAggregate(dialect, errors));
          break;
      case PredictTrue:  
          normalizers.add(new PredictTrueOperator(dialect, errors));
          break;
      case EquiInnerJoin: 
          normalizers.add(new EquiInnerJoinRule(dialect, errors));
          break;
      case FullOuterJoin: 
          normalizers.add(new FullOuterJoinOperator(dialect, errors));
          break;
      case SemiAntiJoinIN: 
          normalizers.add(new JoinPlanRunner(dialect, errors));
          break;
      case SemiAntiJoinEXISTS: 
          normalizers.add(new SemiJoinExistsRewriter(dialect, errors));
          break;
      case FunctionSubstitute: 
          // Both substitution keys build the same class. They differ only in the key and the
          // validator set passed in: validators here and validatorsCopy for the core variant.
          normalizers.add(new FunctionSubstitutor(OptionKey.FunctionSubstitute, schema, dialect, errors, Validators.validators));
          break;
      case CoreFunctionSubstitute: 
          normalizers.add(new FunctionSubstitutor(OptionKey.CoreFunctionSubstitute, schema, dialect, errors, Validators.validatorsCopy));
          break;
      case RemoveDistinctIfColumnUnique: 
          normalizers.add(new RemoveDistinctProcessor(dialect, errors));
          break;
      case StrExprOrderBy:
          normalizers.add(new OrderByChecker(dialect, errors));
          break;
      case WrapSubExpr:
          normalizers.add(new SubExprRewriter(dialect, errors));
          break;
      case ConcatFlatten: 
          normalizers.add(new ConcatFlattenRule(dialect, errors));
          break;
      case ExpandAsterisk: 
          normalizers.add(new AsteriskExpandingVisitor(dialect, errors));
          break;
      case AnonymousAlias: 
          normalizers.add(new AnonymousAliasChecker(dialect, errors));
          break;
      case ReplaceAliasInGroupBy: 
      case ReplaceAliasInOrderBy: 
      case ReplaceAliasInHaving: 
          // The three clause keys share one class, which receives the key as its last argument.
          normalizers.add(new ReplaceAliasInClauseRule(dialect, errors, key));
          break;
      case ReplaceByAliasInGroupBy: 
      case ReplaceByAliasInOrderBy: 
      case ReplaceByAliasInHaving: 
          // Same pattern as the alias-replacement group above, with the key passed through.
          normalizers.add(new ReplaceByAliasInClauseRule(dialect, errors, key));
          break;
    case ConstantInGroupBy: 
          // The key is passed here as well, though only one key reaches this case.
          normalizers.add(new ConstantInGroupByRule(dialect, errors, key));
          break;
    case DummyTable:
          // Built with the error list alone, unlike the other processors, which also take the
          // dialect lookup.
          normalizers.add(new DummyTableVisitor(errors));
          break;
    case ResolveObjectNames: 
          normalizers.add(new ObjectNameResolver(dialect, errors));
          break;
    case AnnotateTableName: 
          normalizers.add(new AnnotateTableVisitor(dialect, errors));
          break;
    case ReplaceAliasInProjection:
          normalizers.add(new AliasReplacementRule(dialect, errors));
          break;
    case ReplaceOrLogicalOperatorWithInClause:
          normalizers.add(new InClauseRewriter(dialect, errors));
          break;    
    case ComparisonQuantifier: 
          normalizers.add(new QuantifierComparisonChecker(dialect, errors));
          break;
    case MinimizeIsnullKeyColumn: 
          normalizers.add(new IsnullKeyProcessor(dialect, errors));
          break;
    case TableauOperator:
          normalizers.add(new TableauOperatorProcessor(dialect, errors));
          break;    
   case TransformMaxFunction:
          // Max and min share one class and differ only in the key passed in.
          normalizers.add(new MinMaxFunctionTransformer(OptionKey.TransformMaxFunction, schema, dialect, errors));
          break;
   case TransformMinFunction:
          normalizers.add(new MinMaxFunctionTransformer(OptionKey.TransformMinFunction, schema, dialect, errors));
          break;
   case TransformLikeToEquals:
          normalizers.add(new LikeToEqualsValidator(dialect, errors));
          break;       
   case RemoveCatalogColumnQualifier:
          normalizers.add(new RemoveCatalogQualifierVisitor(dialect, errors));
          break; 
   case OffsetNormalizer:
          normalizers.add(new GuardedVisitor(dialect, schema, errors));
          break;          
    }
  }
}
