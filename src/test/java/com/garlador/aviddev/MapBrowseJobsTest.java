package com.garlador.aviddev;

import static org.junit.Assert.*;

import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import org.robolectric.shadows.ShadowToast;

import org.junit.Test;

public class MapBrowseJobsTest extends AppTestBase {
    @Test
    public void probe() {
        backend.seedProfile("Ann", null, 61.2001, -149.9001);
        backend.seedProfile("Bob", null, 61.2002, -149.9002);
        backend.seedProfile("Cid", null, 61.203, -149.895);
        backend.seedProfile("Me", "+15550100001", 61.2, -149.9);
        AvidFragmentBaseActivity a = signIn("+15550100001");
        System.out.println("P1 " + fragment(a, R.id.base_fragment_body_layout));
        MapView mv = (MapView) a.findViewById(R.id.fragment_google_map);
        for (int i = 0; i < 50; i++) { idle(); try { Thread.sleep(100);} catch (Exception e) {} }
        System.out.println("P2 cam=" + mv.getMap().getCameraPosition().target.latitude + "," + mv.getMap().getCameraPosition().target.longitude + " z=" + mv.getMap().getCameraPosition().zoom);
        for (Marker m : mv.getMap().getMarkersForTest()) System.out.println("P3 " + m.getTitle() + " " + m.getPosition().latitude + "," + m.getPosition().longitude);
        System.out.println("P4 toast=" + ShadowToast.getTextOfLatestToast());
    }
}
