/*
 * Turns a loader failure into an error screen on the loader activity. The title, text and retry
 * action come from the exception's type and, if no type matches, from keywords in its lower-cased
 * message. The constructor stores the activity, the error and a kind, and run reads only those
 * fields. Each branch clears the activity's preparing flag and records a diagnostic before it
 * replaces the screen. Every branch gives the screen a MobsikLoaderTask action, and all of them
 * use code 12 except the Core update button, which uses 11.
 */
package unnamed;

import android.util.Log;

import java.util.Locale;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

// Shows the loader's error screen: kind 0 for game preparation failures, any other value for
// Core preparation failures.
public final class LoaderErrorTask implements Runnable {
    /**
     * Selects the message set in run: 0 takes the game-preparation branch, and every other value,
     * negatives included, takes the default Core-preparation branch.
     */
    public final int kind;

    public final MobsikLoaderActivity activity;

    /**
     * Must be non-null, because both branches end up calling getMessage on it.
     */
    public final Throwable error;

    public LoaderErrorTask(MobsikLoaderActivity activity, Throwable error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        // The default label comes first in the source but still matches only when kind is not 0.
        // The return at the end of that branch keeps it from falling through into case 0.
        switch (this.kind) {
            default: {
                // Cleared first, so the flag is already false whichever error screen this branch
                // goes on to show.
                activity.preparing = false;
                EngineCompatibility.recordDiagnostic(activity, "Core preparation error shown", error);
                // Starts empty, so a null message matches none of the keyword checks below instead
                // of throwing.
                String failure = "";
                if (error.getMessage() != null) {
                    failure = error.getMessage().toLowerCase(Locale.ROOT);
                }
                // Type checks run before message checks, so a typed exception whose message also
                // mentions the network still gets its own screen. DeliveryException is the only
                // case here with a custom button label and retry code 11.
                if (error instanceof DeliveryException) {
                    activity.screen.addActionButton(
                            "Нужно обновить Mobsik Core",
                            "Игра уже устанавливалась на этом телефоне. Обновите только Core на сайте, вернитесь в приложение и нажмите «Повторить». ROM и сохранения останутся на месте.",
                            "ОТКРЫТЬ САЙТ",
                            new MobsikLoaderTask(activity, 11));
                } else if (error instanceof CoreUnavailableException) {
                    activity.screen.showErrorAction(
                            "Не удалось проверить обновление",
                            "Проверьте интернет и нажмите «Повторить». Загрузка игры ещё не начиналась.",
                            new MobsikLoaderTask(activity, 12));
                } else if (error instanceof IncompatibleEngineException) {
                    activity.screen.showErrorAction(
                            "Нужен совместимый игровой компонент",
                            "Не удалось подготовить безопасное обновление. Проверьте подключение и повторите попытку. Файлы игры ещё не загружались.",
                            new MobsikLoaderTask(activity, 12));
                } else if (failure.contains("network") || failure.contains("offline") || failure.contains("timeout") || failure.contains("http")) {
                    activity.screen.showErrorAction(
                            "Загрузка приостановлена",
                            "Проверьте интернет и нажмите «Повторить». Подготовка игры ещё не начиналась.",
                            new MobsikLoaderTask(activity, 12));
                } else {
                    // Fallback for any other error type whose message has none of the network
                    // keywords.
                    activity.screen.showErrorAction(
                            "Не удалось подготовить приложение",
                            "Проверьте интернет и свободное место, затем повторите. Файлы игры не затронуты.",
                            new MobsikLoaderTask(activity, 12));
                }
                return;
            }
            case 0: {
                activity.preparing = false;
                EngineCompatibility.recordDiagnostic(activity, "Game preparation error shown", error);
                // In the game branch, a LoaderException is grouped with CoreUnavailableException,
                // and both get the same update-Core-first retry screen.
                if (error instanceof LoaderException || error instanceof CoreUnavailableException) {
                    activity.screen.showErrorAction(
                            "Сначала обновим игровой компонент",
                            "Версия Core не подтверждена. Нажмите «Повторить» — файлы игры и сохранения останутся на месте.",
                            new MobsikLoaderTask(activity, 12));
                    return;
                }
                if (error instanceof PayloadSizeException) {
                    // Logs both sizes before showing the screen, so this error reaches Logcat as
                    // well as recordDiagnostic.
                    Log.w("MobsikLoaderActivity", "Published game payload differs from Loader contract: expected=" + ((PayloadSizeException) error).expectedSize + ", actual=" + ((PayloadSizeException) error).actualSize);
                    // Uses addActionButton rather than showErrorAction so the button can carry its
                    // own label.
                    activity.screen.addActionButton(
                            "Файлы игры обновляются",
                            "На сайте пока доступна предыдущая версия. Подождите немного и проверьте снова.",
                            "ПРОВЕРИТЬ СНОВА",
                            new MobsikLoaderTask(activity, 12));
                    return;
                }
                if (error instanceof IncompatibleEngineException) {
                    IncompatibleEngineException incoming = (IncompatibleEngineException) error;
                    PreloaderView preloaderView = activity.screen;
                    long actual = incoming.actualVersion;
                    String actualLabel = incoming.detail;
                    // Builds the label for the version that was found. A detail of "2.1" with
                    // actualVersion 40 gives "2.1 (код 40)", while a null or empty detail gives
                    // just "код 40".
                    if (actualLabel == null || actualLabel.length() == 0) {
                        actualLabel = "код " + actual;
                    } else {
                        actualLabel = actualLabel + " (код " + actual + ")";
                    }
                    // Status 5 gets the only message that quotes both the found label and
                    // requiredVersion. Statuses 3 and 4 get fixed messages, and any other status
                    // falls through to the generic incompatibility text.
                    if (incoming.status == IncompatibilityReasons.VERSION_OUTDATED) {
                        preloaderView.showErrorAction(
                                "Версия ядра устарела",
                                "На сайте доступно ядро " + actualLabel + ", а этой игре требуется код " + incoming.requiredVersion + ". ROM уже сохранён — после обновления ядра нажмите «Повторить», игра заново скачиваться не будет.",
                                new MobsikLoaderTask(activity, 12));
                    } else {
                        int status = incoming.status;
                        if (status == IncompatibilityReasons.SIGNATURE_MISMATCH) {
                            preloaderView.showErrorAction(
                                    "Не удалось проверить ядро",
                                    "Подпись игрового компонента не совпадает с Mobsik. ROM уже сохранён и повторно скачиваться не будет.",
                                    new MobsikLoaderTask(activity, 12));
                        } else if (status == IncompatibilityReasons.PACKAGE_MISMATCH) {
                            preloaderView.showErrorAction(
                                    "Загружено другое ядро",
                                    "Файл относится к другому игровому компоненту. ROM уже сохранён; попробуйте снова после обновления файла.",
                                    new MobsikLoaderTask(activity, 12));
                        } else {
                            preloaderView.showErrorAction(
                                    "Ядро несовместимо",
                                    "Для этой игры нужна обновлённая версия игрового компонента. ROM уже сохранён и повторно скачиваться не будет.",
                                    new MobsikLoaderTask(activity, 12));
                        }
                    }
                    return;
                }

                // Same null-tolerant lower-casing as in the default branch. It runs only after all
                // the type checks have failed.
                String failure = "";
                if (error.getMessage() != null) {
                    failure = error.getMessage().toLowerCase(Locale.ROOT);
                }
                // Free-space keywords are checked before all others. For example, "No space left
                // (ENOSPC) during http write" shows the free-space screen, not the network one.
                if (!failure.contains("space") && !failure.contains("enospc") && !failure.contains("storage")) {
                    // Payload keywords come before "engine", and "engine" comes before the network
                    // words. A message containing words from several groups goes to the earliest
                    // group that matches.
                    if (failure.contains("payload file missing") || failure.contains("payload entry") || failure.contains("payload hash") || failure.contains("invalid zip")) {
                        activity.screen.showErrorAction(
                                "Файл игры обновляется",
                                "Сейчас доступна несовместимая версия файла. Попробуйте ещё раз немного позже.",
                                new MobsikLoaderTask(activity, 12));
                    } else if (failure.contains("engine")) {
                        activity.screen.showErrorAction(
                                "Компоненты запуска обновляются",
                                "Проверьте интернет и нажмите «Повторить». Игру повторно загружать не придётся.",
                                new MobsikLoaderTask(activity, 12));
                    } else if (failure.contains("network") || failure.contains("offline") || failure.contains("timeout") || failure.contains("http")) {
                        activity.screen.showErrorAction(
                                "Загрузка приостановлена",
                                "Проверьте интернет и нажмите «Повторить». Игра и сохранения не пострадают.",
                                new MobsikLoaderTask(activity, 12));
                    } else {
                        // Fallback when the message matches no keyword group at all, including an
                        // empty or null message.
                        activity.screen.showErrorAction(
                                "Не удалось завершить подготовку",
                                "Проверьте интернет и свободное место, затем нажмите «Повторить». Игра и сохранения не пострадают.",
                                new MobsikLoaderTask(activity, 12));
                    }
                } else {
                    activity.screen.showErrorAction(
                            "Нужно освободить место",
                            "Освободите место на телефоне и нажмите «Повторить». Игра и сохранения не пострадают.",
                            new MobsikLoaderTask(activity, 12));
                }
                return;
            }
        }
    }
}
