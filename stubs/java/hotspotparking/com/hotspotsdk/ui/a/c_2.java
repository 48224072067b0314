// Stand-in for the partner validation SDK's feedback fragment factory, under the name the app calls
// (c_2): a plain fragment with one line, as there are no partner surveys here.
package hotspotparking.com.hotspotsdk.ui.a;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class c_2 extends Fragment {
    public static c_2 a(String userId) {
        return new c_2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        text.setText("There are no partner surveys to answer.");
        return text;
    }
}
