/*
 * Collects source items into a two-level structure while segment boundaries are reported: groups
 * of SourceBuilder, each holding SourceHolder entries. startGroup and startHolder append a new
 * last container, and the end methods set the closing segment on the last one. addItem files each
 * item into the innermost container and also keeps every item in allItems in arrival order.
 */
package SelveVik;

import java.util.ArrayList;

class ExpressionBuilder {
   private Segment first = null;
   private Segment second = null;
   private ArrayList<SourceBuilder> groups;
   private ArrayList<SourceItem> looseItems;
   private ArrayList<SourceItem> allItems;

   public ExpressionBuilder() {
      this.groups = new ArrayList();
      this.looseItems = new ArrayList();
      this.allItems = new ArrayList();
   }

   public void setFirst(Segment first) {
      this.first = first;
   }

   public void setSecond(Segment second) {
      this.second = second;
   }

   public void startGroup(Segment segment) {
      SourceBuilder group = this.newGroup();
      group.setFirst(segment);
   }

   public void setGroupEnd(Segment segment) {
      SourceBuilder group = this.currentGroup();
      group.setSecond(segment);
   }

   public void startHolder(Segment segment) {
      SourceHolder holder = this.newHolder();
      holder.setFirst(segment);
   }

   public void endHolder(Segment segment) {
      // Needs an earlier startHolder in the current group; with no holder, currentHolder returns
      // null.
      SourceHolder holder = this.currentHolder();
      holder.setSecond(segment);
   }

   public void addItem(SourceItem item) {
      // With no group, the item is loose. In a group without holders, it belongs to the group.
      // Otherwise it goes to the group's last holder, even if that holder was already ended.
      if (this.groups.size() == 0) {
         this.looseItems.add(item);
      } else if (this.currentGroup().getHolders().size() == 0) {
         this.currentGroup().addItem(item);
      } else {
         SourceHolder holder = this.currentHolder();
         holder.addItem(item);
      }

      this.allItems.add(item);
   }

   private SourceBuilder currentGroup() {
      int count = this.groups.size();
      // Creates and registers a group when none exists, so setGroupEnd, startHolder or endHolder
      // called before any startGroup silently starts one.
      return count == 0 ? this.newGroup() : this.groups.get(this.groups.size() - 1);
   }

   private SourceBuilder newGroup() {
      SourceBuilder group = new SourceBuilder();
      this.groups.add(group);
      return this.groups.get(this.groups.size() - 1);
   }

   private SourceHolder currentHolder() {
      ArrayList holders = this.currentGroup().getHolders();
      return holders.size() == 0 ? null : (SourceHolder)holders.get(holders.size() - 1);
   }

   private SourceHolder newHolder() {
      ArrayList holders = this.currentGroup().getHolders();
      holders.add(new SourceHolder());
      return (SourceHolder)holders.get(holders.size() - 1);
   }
}
