/*
 * Turns parsed XML elements into keyword handler objects. createParser checks the element's
 * prefix, picks a handler class by testing the local name against each handler's name set in a
 * fixed order, falls back to the session registry, and otherwise throws. The chosen handler is
 * stored on the element, and when the parent's handler is a ChildElementVisitor the parent is told
 * about the new child. register applies createParser to every XmlElement in a vector in order, so
 * a parent must come before its children for the parent to be notified.
 */
package SelveVik;

import java.util.Enumeration;

public class SqlClauseParserFactory {
  public static  Visitable createParser(XmlElement elem) throws ContextualException {
    String name = elem.getLocalName();
    Visitable element=null;
    // An element that already has a handler yields null rather than its existing handler, so a
    // second call for the same element builds nothing and does not notify the parent again.
    if (elem.handler != null) {
      return null;
    }

    // The prefix test uses the qualified name, while every later match uses only the local name.
    if (!NameSet.hasKnownPrefix(elem.getQualifiedName())) {
      throw new ContextualException(
          "rsb:parse",
          "Could not recognize the keyword '" + elem.getQualifiedName() + "'. Please verify the keyword name.",
          elem);
    }

    // Branches are tried top to bottom and the first name set that matches wins, so a name present
    // in two sets always goes to the earlier handler; moving a branch can change which handler a
    // keyword gets.
    if (InfoElement.INFO_TAG.matches(name)) {
      element = new InfoElement(elem);
    } else if (XmlSetElement.SET_NAMES.matches(name)) {
      element = new XmlSetElement(elem);
    } else if (SetcProperty.SETC_LOOKUP.matches(name)) {
      element = new SetcProperty(elem);
    } else if (SetTag.TAGS.matches(name)) {
      element = new SetTag(elem);
    } else if (RsbCall.NAMES.matches(name)) {
      element = new RsbCall(elem);
    } else if (KeywordTag.NAMES.matches(name)) {
      element = new KeywordTag(elem);
    } else if (ForEachTag.TOKENS.matches(name)) {
      element = new ForEachTag(elem);
    } else if (FirstTagHandler.FIRST_TAG.matches(name)) {
      element = new FirstTagHandler(elem);
    } else if (LastTag.NAMES.matches(name)) {
      element = new LastTag(elem);
    } else if (ItemAttributeAction.unsetMarker.matches(name)) {
      element = new ItemAttributeAction(elem);
    } else if (AccessRestriction.RESTRICT_TOKEN.matches(name)) {
      element = new AccessRestriction(elem);
    } else if (IncludeDirective.INCLUDE_TAGS.matches(name)) {
      element = new IncludeDirective(elem);
    } else if (IncludeTag.DESCRIPTOR.matches(name)) {
      element = new IncludeTag(elem);
    } else if (MapTransform.SOURCE_INFO.matches(name)) {
      element = new MapTransform(elem);
    } else if (CacheElement.CACHE_NAMES.matches(name)) {
      element = new CacheElement(elem);
    } else if (ValueOrAttrTag.SELECT_TAG.matches(name)) {
      element = new ValueOrAttrTag(elem);
    } else if (CaseTag.CASE_NAMES.matches(name)) {
      element = new CaseTag(elem);
    } else if (TemplateRenderer.PREFIXES.matches(name)) {
      element = new TemplateRenderer(elem);
    } else if (ElseNode.DEFINITION.matches(name)) {
      element = new ElseNode(elem);
    } else if (EqualsCondition.EQUALS_KEYWORDS.matches(name)) {
      element = new EqualsCondition(elem);
    } else if (ExistAttributeCheck.existNames.matches(name)) {
      element = new ExistAttributeCheck(elem);
    } else if (NotExistRule.NOT_EXIST_NAMES.matches(name)) {
      element = new NotExistRule(elem);
    } else if (HasValueTag.checkDescriptor.matches(name)) {
      element = new HasValueTag(elem);
    } else if (IfTag.IF_TAG_DEF.matches(name)) {
      element = new IfTag(elem);
    } else if (ThrowStatement.THROW_TAG.matches(name)) {
      element = new ThrowStatement(elem);
    } else if (FinallyBlock.TYPE_INFO.matches(name)) {
      element = new FinallyBlock(elem);
    } else if (TryBlock.TRY_TAG.matches(name)) {
      element = new TryBlock(elem);
    } else if (OutputElement.tag.matches(name)) {
      element = new OutputElement(elem);
    } else if (CatchTag.NAMES.matches(name)) {
      element = new CatchTag(elem);
    } else if (BreakStatement.BREAK.matches(name)) {
      element = new BreakStatement(elem);
    } else if (RssPushTag.PUSH_NAMES.matches(name)) {
      // An attribute whose name starts with "op" turns this keyword into an auto-flushing call.
      boolean onDefined = false;
      Enumeration names = elem.attributes.elements();
      // The attribute name is lower-cased before the test, so an attribute named OpName counts;
      // the loop stops at the first hit.
      while (names.hasMoreElements()) {
        XmlAttribute2 qname = (XmlAttribute2) names.nextElement();
        if (qname.getName().toLowerCase().startsWith("op")) {
          onDefined = true;
          break;
        }
      }
      if (onDefined) {
        RsbCall rsbCall = new RsbCall(elem);
        rsbCall.setAutoFlush(true);
        element = rsbCall;
      } else {
        element = new RssPushTag(elem);
      }
    } else if (ValueMatcher.MATCH_INFO.matches(name)) {
      element = new ValueMatcher(elem);
    } else if (ContinueTag.CONTINUE_TAG_DEF.matches(name)) {
      element = new ContinueTag(elem);
    } else if (ComponentNode.DEFAULT_DESCRIPTOR.matches(name)) {
      element = new ComponentNode(elem);
    } else if (OperationRef.SCRIPT_NAMES.matches(name)) {
      element = new OperationRef(elem);
    } else if (ImportTagHandler.IMPORT_TAG.matches(name)) {
      element = new ImportTagHandler(elem);
    } else if (ValidatedSetting.validateKeywords.matches(name)) {
      element = new ValidatedSetting(elem);

    } else  if (RequestSession.getRegistry().containsKey(name)) {
        // Keywords from the registry are handled as aliased keywords.
        element = new AliasedKeyword(elem);
      }
   else {
      // Reached only when no fixed name set and no registry entry matches the local name.
      throw new ContextualException(
          "rsb:parse",
          "Could not recognize the keyword '" + name + "'. Please verify the keyword name.",
          elem);
    }

    // Set before the parent is notified, so the parent's visitor sees the child with its handler
    // in place; it is also what makes later calls for this element return null.
    elem.handler = element;

    // Let an enclosing block register the new child element.
    if (elem.getParent() != null && elem.getParent().handler instanceof ChildElementVisitor) {
      ((ChildElementVisitor) elem.getParent().handler).visit(elem);
    }

    return element;
  }

  /**
   * Builds the keyword handler of each element in the list (see createParser).
   */
  public static void register(java.util.Vector elements) throws ContextualException {
    // A null vector does nothing, and entries that are not XmlElement are skipped.
    if (elements == null)
      return;
    // A ContextualException from any element ends the loop, leaving the elements before it with
    // handlers already attached.
    for (int i = 0; i < elements.size(); i++) {
      if (elements.get(i) instanceof XmlElement)
        createParser((XmlElement) elements.get(i));
    }
  }
}
