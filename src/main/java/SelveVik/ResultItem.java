package SelveVik;

/** One result of a directory operation that is a reference: the referral URL. */
class ResultItem
{
  private final String url;

  ResultItem(String url)
  {
    this.url = url == null ? "" : url;
  }

  public String getUrl()
  {
    return url;
  }
}
