/*
 * Shows one eclipse, looked up in Repository by the "eclipse_id" intent extra, through an
 * EclipseView that is given this activity. The activity then closes with a result code that tells
 * the caller how it ended: 1 from the back button, or 8, 2 or 4 from the public finish methods.
 */
package one.shade.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import one.shade.app.data.Repository;
import one.shade.app.data.model.Eclipse;
import one.shade.app.data.model.Group;
import one.shade.app.view.EclipseView;

public class EclipseActivity extends AppCompatActivity {

    private Eclipse eclipse;
    private EclipseView eclipseView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eclipse);
        // A missing extra gives -1, and that value is passed to Repository unchanged.
        int eclipseId = getIntent().getIntExtra("eclipse_id", -1);
        eclipse = Repository.getEclipse(eclipseId);
        setupBackButton();
        initView();
    }

    private void setupBackButton() {
        findViewById(R.id.back_button).setOnClickListener(v -> {
            // The back button sends code 1 with no data intent.
            setResult(1);
            finish();
        });
    }

    private void initView() {
        eclipseView = new EclipseView(eclipse, this);
        eclipseView.show();
    }

    public void finishWithEclipseId() {
        Intent returnIntent = new Intent();
        // When the lookup found no eclipse, -1 is sent back, the same default used for the
        // incoming extra.
        returnIntent.putExtra("eclipse_id", eclipse == null ? -1 : eclipse.getId());
        setResult(8, returnIntent);
        finish();
    }

    public void finishWithGroup(Group theGroup) {
        Intent returnIntent = new Intent();
        // theGroup must not be null, because its id is read directly.
        returnIntent.putExtra("group_id", theGroup.getId());
        setResult(2, returnIntent);
        finish();
    }

    public void finishWithEclipseResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("eclipse_id", eclipse == null ? -1 : eclipse.getId());
        // This sends the same extra as finishWithEclipseId, so the caller can tell the two apart
        // only by result code 4 versus 8.
        setResult(4, returnIntent);
        finish();
    }
}
