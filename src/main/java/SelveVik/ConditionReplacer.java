/*
 * Rewrites statements so that one given condition instance is swapped for a replacement, and hands
 * every other condition to the inherited StatementRewriter logic.
 */
package SelveVik;

public class ConditionReplacer extends StatementRewriter
{
  private final AbstractUpdateCommand source;
  private final AbstractUpdateCommand target;

  public ConditionReplacer(AbstractUpdateCommand source, AbstractUpdateCommand target)
  {
    this.source=source;
    this.target=target;
  }

  @Override
  protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand condition) throws Exception
  {
    // Matches by identity, so only this exact AbstractUpdateCommand instance is replaced.
    if(condition==source) return target;
    return super.rewriteCondition(condition);
  }
}
