/*
 * A decoder with tag checking turned off that calls expectTagFound on completion.
 */
package SelveVik;

class TaskHandler extends AsnDecoder
{
    public TaskHandler()
    {
        checkTag = false;
    }

    @Override
    protected void onComplete() {
        expectTagFound();
    }
}
