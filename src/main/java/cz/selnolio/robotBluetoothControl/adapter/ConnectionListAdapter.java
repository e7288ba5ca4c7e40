/*
 * Adapter for network connection entries, shown as rows with name, host, an optional port and a
 * protocol. The whole list, together with the scroll state of a ListView, can be exported to a
 * single JSON object and restored from it. The JSON has the shape {"index":…, "position":…,
 * "connections":[…]}, and each element is produced and read by Item. Item also implements
 * Parcelable, so entries can be passed in a Parcel with the same four fields.
 */
package cz.selnolio.robotBluetoothControl.adapter;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.selnolio.robotBluetoothControl.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * List adapter for network connections.
 */
public class ConnectionListAdapter extends ArrayAdapter<ConnectionListAdapter.Item> {

    /**
     * Top-level JSON keys shared by exportToJsonString and restoreFromJsonString.
     */
    private static final String JSON_CONNECTIONS = "connections";
    private static final String JSON_INDEX = "index";
    private static final String JSON_POSITION = "position";

    private LayoutInflater layoutInflater;

    public ConnectionListAdapter(Context context, ArrayList<Item> items) {
        super(context, 0, items);
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = getItem(position);

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.connection_list_item, parent, false);
        }

        if (convertView != null) {
            TextView name = ((TextView) convertView.findViewById(R.id.name));
            TextView host = ((TextView) convertView.findViewById(R.id.host));
            TextView port = ((TextView) convertView.findViewById(R.id.port));
            TextView protocol = ((TextView) convertView.findViewById(R.id.protocol));

            name.setText(item.name);
            host.setText(item.host);

            // A null port hides the port view entirely (GONE), so the row takes no space for it.
            if (item.port != null) {
                port.setText(item.port.toString());
                port.setVisibility(View.VISIBLE);
            } else {
                port.setVisibility(View.GONE);
            }

            protocol.setText(item.protocol.toString());
        }

        return convertView;
    }

    /**
     * Returns null when the adapter is empty or serialisation fails. Scroll state is taken from
     * listView when it is given and otherwise stays at 0/0.
     */
    public String exportToJsonString(ListView listView) {
        String json = null;
        JSONStringer str = null;
        int index = 0, position = 0;

        if (!isEmpty()) {
            if (listView != null) {
                index = listView.getFirstVisiblePosition();
                View firstChild = listView.getChildAt(0);
                if (firstChild != null) {
                    // Offset of the first visible row's top from the list's top padding, e.g. top
                    // -30 with padding 0 gives -30; restore feeds it to setSelectionFromTop.
                    position = firstChild.getTop() - listView.getPaddingTop();
                }
            }

            try {
                str = new JSONStringer();
                str.object();
                str.key(JSON_INDEX);
                str.value(index);
                str.key(JSON_POSITION);
                str.value(position);
                str.key(JSON_CONNECTIONS);
                str.array();
                for (int i = 0, max = this.getCount(); i < max; ++i) {
                    // Each entry is written as a nested object built by Item.getJsonObj.
                    str.value(this.getItem(i).getJsonObj());
                }
                str.endArray();
                str.endObject();
            } catch (JSONException e) {
                str = null;
            }
        }
        if (str != null) {
            json = str.toString();
        }

        return json;
    }

    /**
     * Replaces the adapter content with the connections in json and, when listView is given,
     * restores its scroll. Null or empty input leaves everything as it is.
     */
    public void restoreFromJsonString(String json, ListView listView) {
        int index, position;

        if (json != null && !json.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // A missing "connections" array throws here, before clear(), so existing content
                // is kept in that case.
                JSONArray jsonArray = jsonObject.getJSONArray(JSON_CONNECTIONS);

                int max = jsonArray.length();
                if (!isEmpty()) {
                    clear();
                }
                for(int i = 0; i < max; ++i) {
                    // If an element fails to parse, the adapter keeps the elements added before it
                    // and the scroll is not restored.
                    this.add(new Item(jsonArray.getJSONObject(i)));
                }
                if (listView != null) {
                    index = jsonObject.getInt(JSON_INDEX);
                    position = jsonObject.getInt(JSON_POSITION);
                    if (index > listView.getCount())
                        listView.setSelection(0);
                    else
                        listView.setSelectionFromTop(index, position);

                }
            } catch (JSONException e) {
                //No loggin
            }
        }
    }

    /**
     * A single connection entry; port may be null, which stands for no port.
     */
    public static class Item implements Parcelable {
        private static final String JSON_NAME = "name";
        private static final String JSON_HOST = "host";
        private static final String JSON_PORT = "port";
        private static final String JSON_PROTOCOL = "protocol";

        public String name;
        public String host;
        public Integer port;
        public ConnectionProtocol protocol;

        /**
         * Reads the fields in the order writeToParcel writes them (name, host, port, protocol), so
         * the two must stay in step.
         */
        protected Item(Parcel in) {
            name = in.readString();
            host = in.readString();
            // readValue/writeValue carry a possibly null Integer; the protocol travels as its enum
            // name and is rebuilt with valueOf.
            port = (Integer)in.readValue(Integer.class.getClassLoader());
            protocol = ConnectionProtocol.valueOf(in.readString());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(host);
            dest.writeValue(port);
            dest.writeString(protocol.toString());
        }

        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };

        public Item(String name, String host, Integer port, ConnectionProtocol protocol) {
            this.name = name;
            this.host = host;
            this.port = port;
            this.protocol = protocol;
        }

        /**
         * A null jsonObject leaves all fields null. A missing key throws JSONException, and a
         * protocol name that is not a ConnectionProtocol constant makes valueOf throw.
         */
        public Item(JSONObject jsonObject) throws JSONException {
            if (jsonObject != null) {
                name = jsonObject.getString(JSON_NAME);
                host = jsonObject.getString(JSON_HOST);
                String sPort = jsonObject.getString(JSON_PORT);
                // An empty port string maps back to null, mirroring getJsonObj; for example "8080"
                // becomes 8080 and "" becomes null.
                if (sPort != null && sPort.compareTo("") != 0) {
                    port = Integer.valueOf(sPort);
                } else {
                    port = null;
                }
                protocol = ConnectionProtocol.valueOf(jsonObject.getString(JSON_PROTOCOL));
            }
        }

        public JSONObject getJsonObj() throws JSONException {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put(JSON_NAME, name);
            jsonObject.put(JSON_HOST, host);
            // A null port is stored as "" so the key is always present for the reader.
            jsonObject.put(JSON_PORT, port == null?"":port.toString());
            jsonObject.put(JSON_PROTOCOL, protocol.toString());

            return jsonObject;
        }
    }
}
