package SelveVik;

class AcceptAllFilter extends QueryTransformer2 {
	@Override
	protected boolean walkElement(ResultNode element) throws Exception {
		return true;
	}
}
