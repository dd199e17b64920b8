/*
 * Binds feed rows like ItemBindingUtils, but dates show relative to now.
 */
package com.mivorio.dev711371.app835458;

import java.util.Date;

/** Feed rows with the item's age, e.g. "5 hours ago". */
public class RssItemBindingUtils extends ItemBindingUtils {
    @Override
    protected String formatDate(Date date) {
        return DateParser.timeAgo(date, new Date());
    }
}
