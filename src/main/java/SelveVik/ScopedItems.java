/*
 * Keeps namespace declarations in nested scopes as a stack of lists, creating a scope's list only
 * when its first item arrives. addItem pushes null placeholders for opened scopes that got no
 * items, keeping one block per scope, and endScope pops to match. findByName searches from the
 * innermost list outward.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

class ScopedItems{

  private List<List<NamespaceDeclaration>> blocks = new ArrayList<List<NamespaceDeclaration>>();
  private List<NamespaceDeclaration> current;
  /**
   * Count of opened scopes that have no list yet.
   */
  private int depth = 0;

  public List<NamespaceDeclaration> getCurrent(){
    return current;
  }//public List<NamespaceDeclaration> getCurrent()

  public void reset(){
    blocks.clear();
    current = null;
    depth = 0;
  }//public void reset()

  public void addItem(NamespaceDeclaration item){
    if (current == null){
      // Three beginScope calls and then addItem push two nulls and one list.
      if (depth > 0){
        for (int i = 0; i < depth - 1; i++)
          blocks.add(null);
        depth = 0;
      }//if(depth > 0)
      current = new ArrayList<NamespaceDeclaration>();
      blocks.add(current);
    }//if(current==null)
    current.add(item);
  }//public void addItem(NamespaceDeclaration item)

  public void beginScope(){
    current = null;
    depth++;
  }//public void beginScope()

  /**
   * A scope without a list only lowers depth, and at 0 the enclosing list becomes current again
   * without a pop; otherwise the top block is popped.
   */
  public void endScope(){
	  boolean first = false;
    if (depth > 0) {
      depth--;
      if (depth!=0)
    	  return;
      first = true;
    }
    int size = blocks.size();
    if (!first && size > 0) {
      blocks.remove(size - 1);
      size--;
    }//if(size>0)
    current = size > 0 ? blocks.get(size - 1) : null;
  }//public void endScope()

  public NamespaceDeclaration findByName(String name){
    List<NamespaceDeclaration> list;
    NamespaceDeclaration item;
    if (name==null)
      name = "";
    // Innermost first, so an inner prefix hides an outer one; null placeholders are skipped.
    for (int i = blocks.size()-1; i >= 0; i--){
      list = blocks.get(i);
      if (list == null)
        continue;
      for (int j = 0; j < list.size(); j++){
        item = list.get(j);
        if (name.equals(item.getPrefix()))
          return item;
      }//for(int j = 0...
    }//for(int i = blocks.size()-1...
    return null;
  }//public NamespaceDeclaration findByName(String name)

}//class ScopedItems{
