/*
 * One click listener serves several buttons, and its action number picks which one: 0, 1, 2, or
 * any other value for a fixed web page. For the first three, the index that IndexHelper.toIndex
 * derives from the activity's currentStep selects the behavior. All state lives in
 * InstallerActivity fields, such as resumeState, paused, stepBeforeCancel and the stop and abort
 * flags, which this code reads and sets before calling back into the activity.
 */
package app.installer;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.valratix.installer.InstallerActivity;

import java.util.Locale;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final InstallerActivity activity;

    public ActionClickListener(InstallerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                // primary action
                InstallerActivity installer = activity;
                switch (IndexHelper.toIndex(installer.currentStep)) {
                    case 0:
                        // Validate the entered key and start the download.
                        String key = installer.keyInput.getText().toString().trim().toUpperCase(Locale.ROOT);
                        if (key.isEmpty()) {
                            installer.messageView.setText("Please enter your license key.");
                            return;
                        }
                        InputMethodManager ime = installer.getSystemService(InputMethodManager.class);
                        if (ime != null) {
                            ime.hideSoftInputFromWindow(installer.keyInput.getWindowToken(), 0);
                        }
                        installer.keyInput.clearFocus();
                        // Discard any partial download left from an earlier attempt.
                        installer.partFile().delete();
                        // A fresh ResumeState drops any stored etag and status flags, so only the
                        // new key carries into startDownload.
                        installer.resumeState = new ResumeState();
                        installer.resumeState.key = key;
                        installer.startDownload();
                        break;
                    case 1:
                        installer.startDownload();
                        break;
                    case 2:
                        // resume
                        if (installer.paused) {
                            // This checks paused so that a tap while the download is already
                            // running doesn't start another one.
                            installer.startDownload();
                        }
                        break;
                    case 3:
                        // The tertiary action stores the raw step (2 or 3) in stepBeforeCancel before
                        // showing the stop prompt. Keeping going then returns to showResume when
                        // the stored value is 2, and to showProgress otherwise.
                        if (installer.stepBeforeCancel == 2) {
                            installer.showResume();
                            break;
                        }
                        installer.showProgress();
                        break;
                    case 4:
                        Intent launch = installer.getPackageManager().getLaunchIntentForPackage("com.valratix.android");
                        if (launch != null) {
                            installer.startActivity(launch);
                        }
                        // The activity finishes even when no launch intent is found.
                        installer.finish();
                        break;
                    case 5:
                        installer.startDownload();
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // secondary action
                switch (IndexHelper.toIndex(activity.currentStep)) {
                    case 1:
                        // Start over: discard the resume state and try again
                        activity.partFile().delete();
                        // The key is kept, but the etag and the downloaded and checked flags are
                        // cleared and saved. This way the next download starts from scratch and is
                        // not treated as resumable or already checked.
                        ResumeState resumeState = activity.resumeState;
                        resumeState.etag = null;
                        resumeState.downloaded = false;
                        resumeState.checked = false;
                        resumeState.save(activity);
                        activity.startDownload();
                        break;
                    case 2:
                        if (!activity.paused) {
                            activity.stopRequested = true;
                            activity.cancelConnections();
                            // Pausing is signalled by the flag plus cancelled connections.
                            // Disabling the button keeps a second tap from repeating the request.
                            activity.secondaryButton.setEnabled(false);
                            activity.messageView.setText("Pausing…");
                        }
                        break;
                    case 3:
                        activity.abortRequested = true;
                        activity.cancelConnections();
                        // StatusNotifier is given the download thread and 1, and runs on its own
                        // thread so the click handler returns at once.
                        new Thread(new StatusNotifier(activity, activity.downloadThread, 1)).start();
                        break;
                    case 4:
                    case 5:
                        activity.finish();
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // tertiary action
                int step = activity.currentStep;
                // The prompt is shown only from steps 2 and 3. The step number is saved so the
                // primary action can return to the right screen.
                if (step == 2 || step == 3) {
                    activity.stepBeforeCancel = step;
                    activity.setStep(
                        4,
                        "Stop installing?",
                        "What was downloaded so far is deleted, and Premium is not installed.");
                    activity.messageView.setText("");
                    activity.setButtons(
                        "Keep going",
                        "Carry on installing",
                        "Stop installing",
                        "Stop and delete what was downloaded",
                        null,
                        null);
                }
                break;
            default:
                // Any other action value opens a fixed web page in a viewer app.
                Uri uri = Uri.parse("https://vendor.example/app#pricing");
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
        }
    }
}
