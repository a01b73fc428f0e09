package defaults;

import com.cyvifen.android.onDeviceFiltration.imageClassifier.ImageClassifier;

/**
 * What a classifier does when it has nothing of its own to fetch or free: it is ready at once,
 * takes no temporary action, and its "download" completes immediately, so that
 * ImageClassifier.downloadModels counts it among the finished downloads.
 */
public final class ClassifierDefaults {
    private ClassifierDefaults() {
    }

    public static boolean isTemporaryAction(ImageClassifier.Classifiable classifier) {
        return false;
    }

    public static boolean needsDownload(ImageClassifier.Classifiable classifier) {
        return true;
    }

    public static void close(ImageClassifier.Classifiable classifier) {
    }

    public static void download(ImageClassifier.Classifiable classifier, Runnable onSuccess) {
        if (onSuccess != null)
            onSuccess.run();
    }

    public static boolean isReady(ImageClassifier.Classifiable classifier) {
        return true;
    }
}
