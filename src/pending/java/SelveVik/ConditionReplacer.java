package SelveVik;

public class ConditionReplacer extends ExprRewriter
{
  private final Condition source;
  private final Condition target;

  public ConditionReplacer(Condition source, Condition target)
  {
    this.source=source;
    this.target=target;
  }

  @Override
  protected Condition rewriteCondition(Condition condition) throws Exception
  {
    // Matches by identity, so only this exact Condition instance is replaced.
    if(condition==source) return target;
    return super.rewriteCondition(condition);
  }
}
