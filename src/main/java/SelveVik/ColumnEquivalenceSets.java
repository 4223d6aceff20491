package SelveVik;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * The sets of source columns that ON criteria make equal (a.x = b.y = c.z), built by
 * OnCriteriaPropagator. A column is named by its table alias and its text, without regard to case.
 */
class ColumnEquivalenceSets extends ArrayList<HashSet<RowKey>> {

  /** Puts col into the set of anchor; a new set is started when anchor is in none. */
  public void addEquivalent(RowKey col, RowKey anchor) {
    HashSet<RowKey> set = setOf(anchor.getValue());
    if (set == null) {
      set = new HashSet<RowKey>();
      set.add(anchor);
      add(set);
    }
    set.add(col);
  }

  /** Joins the sets that share a column, until no two sets overlap. */
  public void mergeSets() {
    boolean merged = true;
    while (merged) {
      merged = false;
      for (int i = 0; i < size() && !merged; i++) {
        for (int j = i + 1; j < size(); j++) {
          if (overlap(get(i), get(j))) {
            get(i).addAll(get(j));
            remove(j);
            merged = true;
            break;
          }
        }
      }
    }
  }

  /** A column of table that equals cell, or null. */
  public SelectItem findEquivalent(SelectItem cell, TableSource table) {
    HashSet<RowKey> set = setOf(cell);
    if (set == null)
      return null;
    for (RowKey key : set) {
      SelectItem other = key.getValue();
      if (inTable(other, table) && !sameColumn(other, cell))
        return other;
    }
    return null;
  }

  /** The columns of table that are equal to some other column, or null when it has none. */
  public List<SelectItem> columnsOf(TableSource table) {
    List<SelectItem> result = new ArrayList<SelectItem>();
    for (HashSet<RowKey> set : this) {
      if (set.size() < 2)
        continue;
      for (RowKey key : set) {
        if (inTable(key.getValue(), table))
          result.add(key.getValue());
      }
    }
    return result.isEmpty() ? null : result;
  }

  /** The columns of the given tables that are equal to a column of another of those tables. */
  public List<SelectItem> getJoinColumns(List<TableSource> tables) {
    List<SelectItem> result = new ArrayList<SelectItem>();
    for (HashSet<RowKey> set : this) {
      List<SelectItem> members = new ArrayList<SelectItem>();
      HashSet<String> aliases = new HashSet<String>();
      for (RowKey key : set) {
        for (TableSource table : tables) {
          if (inTable(key.getValue(), table)) {
            members.add(key.getValue());
            aliases.add(aliasOf(key.getValue()));
            break;
          }
        }
      }
      if (aliases.size() > 1)
        result.addAll(members);
    }
    return result;
  }

  private HashSet<RowKey> setOf(SelectItem column) {
    for (HashSet<RowKey> set : this) {
      for (RowKey key : set) {
        if (sameColumn(key.getValue(), column))
          return set;
      }
    }
    return null;
  }

  private static boolean overlap(HashSet<RowKey> a, HashSet<RowKey> b) {
    for (Iterator<RowKey> it = a.iterator(); it.hasNext();) {
      SelectItem column = it.next().getValue();
      for (RowKey key : b) {
        if (sameColumn(key.getValue(), column))
          return true;
      }
    }
    return false;
  }

  private static String aliasOf(SelectItem column) {
    return column.getRecord() == null ? null : column.getRecord().getAlias();
  }

  private static boolean inTable(SelectItem column, TableSource table) {
    return table != null && StringUtils.equalsIgnoreCase(aliasOf(column), table.getAlias());
  }

  private static boolean sameColumn(SelectItem a, SelectItem b) {
    return StringUtils.equalsIgnoreCase(aliasOf(a), aliasOf(b))
        && StringUtils.equalsIgnoreCase(a.getText(), b.getText());
  }
}
