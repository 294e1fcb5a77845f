// Stand-in for the ad SDK: a dialog showing a placement's content, closed by a tap.
package com.playhaven.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.playhaven.android.Placement;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.data.DataCollectionField;
import com.playhaven.android.data.Purchase;
import com.playhaven.android.data.Reward;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Windowed extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {

    private final Placement _placement;

    private final PlayHavenListener _listener;

    private final PlayHavenView _view;

    private int _displayOptions;

    private PlayHavenView.DismissType _dismissType = PlayHavenView.DismissType.Emergency;

    public Windowed(Context context, Placement placement, PlayHavenListener listener) {
        super(context);
        _placement = placement;
        _listener = listener;
        _view = new PlayHavenView(context, placement);
        _view.setOnClickListener(this);
        setContentView(_view);
        setCancelable(false);
        setOnDismissListener(this);
    }

    public void setDisplayOptions(int displayOptions) {
        _displayOptions = displayOptions;
    }

    @Override
    public void show() {
        if (_view.getText().length() == 0) {
            _listener.viewFailed(_view, new PlayHavenException("no content to show"));
            return;
        }
        PlayHaven.i("showing placement [%s] with display options %d", _placement.getPlacementTag(), _displayOptions);
        super.show();
    }

    @Override
    public void onClick(View view) {
        _dismissType = PlayHavenView.DismissType.SelfClose;
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Bundle extras = new Bundle();
        try {
            for (String kind : new String[]{"reward", "purchase", "optin"}) {
                JSONArray list = _placement.getContent().optJSONArray(kind);
                if (list == null) continue;
                ArrayList<Parcelable> items = new ArrayList<Parcelable>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i).put("placement", _placement.getPlacementTag());
                    items.add(kind.equals("reward") ? new Reward(item) : kind.equals("purchase") ? new Purchase(item) : new DataCollectionField(item));
                }
                extras.putParcelableArrayList("data." + kind, items);
            }
        } catch (JSONException e) {
            PlayHaven.e("content grants nothing: %s", e);
        }
        _listener.viewDismissed(_view, _dismissType, extras);
    }
}
