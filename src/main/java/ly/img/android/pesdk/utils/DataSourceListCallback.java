package ly.img.android.pesdk.utils;

import java.util.List;

/**
 * Change notifications of a {@link DataSourceArrayList}. Declared in Java so that implementations
 * may take the list as List or MutableList. Ranges are given as [from, to), to exclusive.
 */
public interface DataSourceListCallback {
    void listInvalid(List<?> data);

    void listItemChanged(List<?> data, int index);

    void listItemAdded(List<?> data, int index);

    void listItemsAdded(List<?> data, int from, int to);

    void beforeListItemRemoved(List<?> data, int index);

    void listItemRemoved(List<?> data, int index);

    void beforeListItemsRemoved(List<?> data, int from, int to);

    void listItemsRemoved(List<?> data, int from, int to);
}
