/*
 * Adapts a ParkerHistoryListAdapter to the stream library's Consumer: each accepted value is cast
 * to PSubItem and handed to the adapter's createSubItems, so a value of another type throws
 * ClassCastException.
 */
package com.veldavik.mobile.pplibrary.adapters;

import com.annimon.stream.function.Consumer;
import com.veldavik.mobile.pplibrary.utils.PSubItem;

final class ParkerHistoryListAdapterConsumer implements Consumer
{
    private final ParkerHistoryListAdapter adapter;

    private ParkerHistoryListAdapterConsumer(ParkerHistoryListAdapter adapter)
    {
        this.adapter = adapter;
    }

    public static Consumer create(ParkerHistoryListAdapter adapter)
    {
        return new ParkerHistoryListAdapterConsumer(adapter);
    }

    @Override
    public void accept(Object value)
    {
        this.adapter.createSubItems((PSubItem)value);
    }
}
