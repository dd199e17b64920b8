/*
 * Formats a feed item's date as a medium-length date with a short time, in the default locale.
 */
package com.mivorio.dev711371.app835458;

import java.text.DateFormat;
import java.util.Date;

/** Feed rows with the item's date and time. */
public class DefaultItemBindingUtils extends ItemBindingUtils {
    @Override
    protected String formatDate(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }
}
