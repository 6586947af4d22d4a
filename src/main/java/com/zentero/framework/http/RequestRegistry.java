/*
 * Keeps each context's request handles in one static map. The map is weakly keyed, so an entry
 * goes away once its context is no longer reachable elsewhere, and every access is synchronized on
 * the class.
 */
package com.zentero.framework.http;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The handles of each context's requests, weakly keyed by the context.
 */
class RequestRegistry {

    private static final Map<Context, List<RequestHandle>> handles = new WeakHashMap<Context, List<RequestHandle>>();

    static synchronized void register(Context context, RequestHandle handle) {
        List<RequestHandle> list = handles.get(context);
        if (list == null) {
            list = new ArrayList<RequestHandle>();
            handles.put(context, list);
        }
        // Finished requests are let go, so their tasks are not kept for the life of the context.
        for (Iterator<RequestHandle> it = list.iterator(); it.hasNext(); ) {
            if (it.next().isDone()) {
                it.remove();
            }
        }
        // The new handle is added after pruning, so it is kept even if it is already done.
        list.add(handle);
    }
}
