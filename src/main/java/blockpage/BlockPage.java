package blockpage;

import android.content.Intent;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyvifen.android.apps.BlockerPopupService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One requested block page: the intent it was asked with (BlockType, BlockedPackage, BlockCause,
 * BlockUrl, ...), its kind, and the window parameters it was shown with.
 */
public class BlockPage {

    /**
     * The block types. Per-package kinds are removed only for their package (or media path) when
     * a package is given. A page of a higher priority is shown over a page of a lower one.
     */
    public enum Kind {
        APP(0, true, 1),
        SITE(1, false, 1),
        LOCK_SCREEN(2, false, 4),
        BEFORE_INSTALLATION(3, false, 3),
        HIGH_LEVEL_EXPIRED(4, false, 3),
        ACCESS_POINT(5, false, 3),
        ACCESSIBILITY_OVERLOAD(6, false, 4),
        MEDIA_WAIT(7, true, 1),
        MEDIA_BLOCK(8, true, 1),
        REBOOT_DEMAND(9, false, 5),
        PERMANENT(10, false, 4),
        LOADER(11, false, 1),
        VPN_LOSES_CONNECTION(12, false, 3),
        FILTER_SCREEN(13, false, 2);

        private static Map byTypeId;
        private final int typeId;
        private final boolean perPackage;
        private final int priority;

        Kind(int typeId, boolean perPackage, int priority) {
            this.typeId = typeId;
            this.perPackage = perPackage;
            this.priority = priority;
        }

        public static synchronized Map byTypeId() {
            if (byTypeId == null) {
                HashMap map = new HashMap();
                for (Kind kind : values())
                    map.put(kind.typeId, kind);
                byTypeId = Collections.unmodifiableMap(map);
            }
            return byTypeId;
        }

        /**
         * An unknown type is shown as an app block page.
         */
        public static Kind of(int typeId) {
            Kind kind = (Kind) byTypeId().get(typeId);
            return kind == null ? APP : kind;
        }

        public int getTypeId() {
            return typeId;
        }

        public boolean isPerPackage() {
            return perPackage;
        }
    }

    private static final AtomicInteger lastId = new AtomicInteger();

    private final int id;
    private final int blockType;
    private final Kind kind;
    private final BlockerPopupService.PageStyle style = new BlockerPopupService.PageStyle();
    private volatile Intent intent;
    private volatile boolean dismissed = false;
    private WindowManager.LayoutParams windowParams;

    public BlockPage(Intent intent, int blockType) {
        this.id = lastId.incrementAndGet();
        this.intent = intent;
        this.blockType = blockType;
        this.kind = Kind.of(blockType);
    }

    public int getId() {
        return id;
    }

    public int getBlockType() {
        return blockType;
    }

    public Kind getKind() {
        return kind;
    }

    public Intent getIntent() {
        return intent;
    }

    public void updateIntent(Intent intent) {
        if (intent != null)
            this.intent = intent;
    }

    /**
     * A page is dismissed once it has left the queue.
     */
    public boolean isDismissed() {
        return dismissed;
    }

    void setDismissed() {
        dismissed = true;
    }

    public boolean hasPriorityOver(BlockPage other) {
        return other == null || kind.priority > other.kind.priority;
    }

    /**
     * The package, or for media pages the path, that the page blocks ("" when none).
     */
    String getTarget() {
        String target = intent == null ? null : intent.getStringExtra("BlockedPackage");
        if ((target == null || target.isEmpty()) && intent != null)
            target = intent.getStringExtra("ExtraBlockedPath");
        return target == null ? "" : target;
    }

    public WindowManager.LayoutParams getWindowParams() {
        return windowParams;
    }

    public void setWindowParams(WindowManager.LayoutParams windowParams) {
        this.windowParams = windowParams;
    }

    public int getCloseTextRes() {
        return style.textRes;
    }

    public int getButtonTextSize() {
        return style.textSize;
    }

    public int getTextWidth() {
        return style.width;
    }

    public int getTextGravity() {
        return Gravity.CENTER_HORIZONTAL;
    }

    public void applyTextStyle(TextView textView) {
        BlockerPopupService.PageStyle.applyPadding(textView, style.padding);
    }
}
