package blockpage;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The requested block pages that were not dismissed yet, in the order they were asked for. The
 * top is the oldest page of the highest priority.
 */
public class BlockQueue implements Iterable {
    private static BlockQueue instance;
    private final List<BlockPage> pages = new ArrayList<>();

    public static synchronized BlockQueue getInstance() {
        return instance == null ? (instance = new BlockQueue()) : instance;
    }

    /**
     * A request for a kind that is already queued (for per-package kinds: for the same package)
     * updates that page with its intent instead of queueing another one.
     */
    public synchronized BlockPage enqueue(Intent intent, int blockType) {
        BlockPage.Kind kind = BlockPage.Kind.of(blockType);
        BlockPage page = new BlockPage(intent, blockType);
        for (BlockPage queued : pages) {
            if (queued.getKind() == kind && (!kind.isPerPackage() || queued.getTarget().equals(page.getTarget()))) {
                queued.updateIntent(intent);
                return queued;
            }
        }
        pages.add(page);
        return page;
    }

    public synchronized BlockPage getTop() {
        BlockPage top = null;
        for (BlockPage page : pages)
            if (top == null || page.hasPriorityOver(top))
                top = page;
        return top;
    }

    public synchronized boolean contains(BlockPage page) {
        return pages.contains(page);
    }

    public synchronized int size() {
        return pages.size();
    }

    public synchronized void clear() {
        for (BlockPage page : pages)
            page.setDismissed();
        pages.clear();
    }

    /**
     * The iterator walks a copy, so pages may be queued while it is walked. Removing through it
     * dismisses the page.
     */
    @Override
    public synchronized Iterator iterator() {
        final Iterator<BlockPage> inner = new ArrayList<>(pages).iterator();
        return new Iterator() {
            BlockPage last;

            @Override
            public boolean hasNext() {
                return inner.hasNext();
            }

            @Override
            public Object next() {
                return last = inner.next();
            }

            @Override
            public void remove() {
                synchronized (BlockQueue.this) {
                    pages.remove(last);
                    last.setDismissed();
                }
            }
        };
    }
}
