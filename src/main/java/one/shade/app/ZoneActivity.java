/*
 * Shows one zone of the shared house: onCreate looks the zone up by the id in the intent, wires
 * the back button to finish, and hands the zone and the root content view to a ZoneVisualizer,
 * which onDestroy tells to clean up.
 */
package one.shade.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.Zone;
import one.shade.app.view.ZoneVisualizer;

public class ZoneActivity extends AppCompatActivity {

    private Zone zone;
    private ZoneVisualizer zoneVisualizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone);


        // When the intent carries no zone_id the lookup uses -1.
        int zone_id = getIntent().getIntExtra("zone_id", -1);
        this.zone = SingletonHouse.getZone(zone_id);

        this.setupButtons();
        this.createVisuals();
    }

    @SuppressWarnings("Convert2MethodRef")
    private void setupButtons() {

        findViewById(R.id.back_button).setOnClickListener(v -> finish());
    }

    private void createVisuals() {
        this.zoneVisualizer = new ZoneVisualizer(this.zone, this, findViewById(android.R.id.content));
        this.zoneVisualizer.createVisuals();
    }

    @Override
    protected void onDestroy() {
        this.zoneVisualizer.onDestroy();
        super.onDestroy();
    }
}
