package com.leo.privacyshare.Settings;

import java.util.Comparator;

public final class SectionComparator
  implements Comparator
{
  /**
   * Letter "@" sorts before everything and "#" after everything; other letters compare as plain
   * strings.
   */
  @Override
  public final int compare(Object paramObject1, Object paramObject2)
  {
    ContactItem item1 = (ContactItem)paramObject1;
    ContactItem item2 = (ContactItem)paramObject2;
    if (item1.getLetter().equals(item2.getLetter()))
      return 0;
    if ((!item1.getLetter().equals("@")) && (!item2.getLetter().equals("#"))) {
      if ((item1.getLetter().equals("#")) || (item2.getLetter().equals("@")))
        return 1;
      return item1.getLetter().compareTo(item2.getLetter());
    }
    return -1;
  }
}
