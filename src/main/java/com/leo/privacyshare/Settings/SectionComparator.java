/*
 * Sorts ContactItem objects by letter, placing "@" before every other letter and "#" after every
 * other letter, with all remaining letters in String order.
 */
package com.leo.privacyshare.Settings;

import java.util.Comparator;

public final class SectionComparator
  implements Comparator
{
  @Override
  public final int compare(Object first, Object second)
  {
    ContactItem item1 = (ContactItem)first;
    ContactItem item2 = (ContactItem)second;
    // Equal letters tie, so two "@" items compare as 0.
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
