package SelveVik;

class HeaderedAsn1Object extends Asn1Object {
    HeaderSection header = new HeaderSection();
    ContentSection body = new ContentSection();

    public HeaderedAsn1Object() {
        this.expectedTag = 48;
    }

    @Override
    public void writeTo(BerBuffer target) throws ProviderException {
        BerBuffer content = new BerBuffer();
        this.header.encode(content);
        this.body.encode(content);
        content.setTagNo(this.expectedTag);
        target.append(content.buildResult());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        offset = this.header.decode(data, offset);
        if (!this.header.parsed) {
            return offset;
        } else {
            offset = this.body.decode(data, offset);
            return !this.body.parsed ? offset : this.decodeTrailer(data, offset);
        }
    }
}
