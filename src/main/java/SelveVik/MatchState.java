/*
 * Tracks position while walking tokens so selectors can be tested against the latest one.
 * advanceToken records each token and counts it, also counting tokens whose name matches the
 * pattern set by addPattern, and matches compares a token and selector against those counts. reset
 * returns everything to the starting state.
 */
package SelveVik;

class MatchState
{
  private PacketBuffer buffer = new PacketBuffer();
  private int tokenCount;
  private int matchCount;
  private int currentIndex;
  private MappingTable currentToken;
  private MappingTable previousToken;
  
  public MatchState() {
    reset();
  }
  
  public void reset() {
    buffer.clear();
    tokenCount = 0;
    matchCount = 0;
    currentIndex = -1;
    currentToken = null;
    previousToken = null;
  }
  
  public int getCurrentIndex() {
    return currentIndex;
  }
  
  public MappingTable getCurrentToken() {
    return currentToken;
  }
  
  public MappingTable getPreviousToken() {
    return previousToken;
  }
  
  public void setCurrentIndex(int currentIndex) {
    this.currentIndex = currentIndex;
  }
  
  public void setCurrentToken(MappingTable currentToken) {
    this.currentToken = currentToken;
  }
  
  public void addPattern(String pattern)
  {
    buffer.set(pattern);
  }
  
  public void advanceToken(MappingTable token) {
    previousToken = token;
    
    tokenCount += 1;
    // With no pattern set, matchCount stays at zero.
    if ((buffer.length() > 0) && 
      (matchesSegment(token, buffer.getText()))) {
      matchCount += 1;
    }
  }
  
  public boolean matches(MappingTable token, ConfigParser selector)
  {
    if (previousToken != token) {
      return false;
    }
    if ((selector.hasUrl()) && (!matchesSegment(token, selector.getUrl()))) {
      return false;
    }
    // Without a URL the index is checked against the count of all tokens seen; with one, against
    // the count of tokens that matched the addPattern pattern.
    if (selector.isIndexed()) {
      if (!selector.hasUrl()) {
        if (tokenCount != selector.getIndex()) {
          return false;
        }
      } else if (matchCount != selector.getIndex()) {
        return false;
      } 
    }
    if ((selector.isComplete()) && 
      (!selector.matchesKey(token)))
    {
      return false;
    }
    
    return true;
  }
  
  // Matches the whole name, or a name that ends with ":" followed by the segment
  private boolean matchesSegment(MappingTable token, String segment) {
    PacketBuffer pattern = new PacketBuffer();
    pattern.set(segment);
    if (pattern.equals(token.getName())) {
      return true;
    }
    

    PacketBuffer key = new PacketBuffer();
    key.append(token.getName());
    
    PacketBuffer suffix = new PacketBuffer();
    suffix.append(":");
    suffix.append(pattern.getText());
    
    // For name a:b and segment b, the suffix :b is shorter than the name and ends it, so this
    // matches; name :b fails, since its length equals the suffix length.
    if (suffix.length() < key.length())
    {
      if (key.endsWith(suffix.getText())) {
        return true;
      }
    }
    
    return false;
  }
}
