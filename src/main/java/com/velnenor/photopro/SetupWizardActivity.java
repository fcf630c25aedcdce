/*
 * Shows a single-type tutorial in a full activity and reports its outcome through the activity
 * result. Only the close callback has an effect: it marks SETUP_WIZARD as never to be shown, saves
 * that, sets RESULT_OK and finishes, while accepted and denied do nothing.
 */
package com.velnenor.photopro;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.velnenor.photopro.setting.MessageSettings;
import com.velnenor.photopro.setting.MessageType;
import com.velnenor.photopro.setting.SettingsFactory;
import com.velnenor.photopro.view.tutorial.TutorialController;
import com.velnenor.photopro.view.tutorial.TutorialType;

import java.util.Collections;
import java.util.List;

/**
 * Shows the PHOTO_PRO_WIZARD tutorial pages. Finishing them with "got it" stores that the wizard
 * is not to be shown again and returns RESULT_OK; back on the first page cancels.
 */
public class SetupWizardActivity extends AppCompatActivity {

    private TutorialController mTutorial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_wizard);
        mTutorial = new TutorialController((ViewGroup) findViewById(R.id.setup_wizard_root),
                getWindow());
        // The tutorial is laid out for the orientation the activity starts in.
        mTutorial.setUiOrientation(getResources().getConfiguration().orientation);
        mTutorial.setOnClickTutorialButtonListener(new TutorialController.OnClickButtonListener() {
            @Override
            public void onAccepted(TutorialType type) {
            }

            @Override
            public void onDenied(TutorialType type) {
            }

            @Override
            public void onClose(List<TutorialType> tutorialTypes) {
                MessageSettings messageSettings =
                        SettingsFactory.create(SetupWizardActivity.this, null).getMessageSettings();
                // Saved before finishing, so the flag persists even if the caller never reads the
                // result.
                messageSettings.setNeverShow(MessageType.SETUP_WIZARD, true);
                messageSettings.save();
                setResult(RESULT_OK);
                finish();
            }
        });
        mTutorial.open(new TutorialController.OpenType(
                Collections.singletonList(TutorialType.PHOTO_PRO_WIZARD), true, true), null, null);
    }

    @Override
    public void onBackPressed() {
        // When backToPreviousPage() returns false, the default handling finishes without a result
        // set, so the caller sees RESULT_CANCELED.
        if (!mTutorial.backToPreviousPage()) {
            super.onBackPressed();
        }
    }
}
