/*
 * A ContentSource built with a null first argument whose newState hands out a new FileAttachment
 * each call, created with false and this holder.
 */
package SelveVik;

class DefaultStateHolder extends ContentSource
{
    public DefaultStateHolder(Object creator) {
        super(null,creator);
    }

    @Override
    protected MimeBodyPart newState() {
        return new FileAttachment(false,this);
    }
}
