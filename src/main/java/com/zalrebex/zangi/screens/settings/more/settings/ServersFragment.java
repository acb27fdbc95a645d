/*
 * Builds one ServerItem list in a fixed order: first the non-blank hosts from a comma-separated
 * preference, then a built-in array. The list is handed to ServersListAdapter. The same servers
 * list backs the item click handler, which looks up the tapped host by position, so the adapter
 * must keep that order. A tap saves the host under a preference key, restarts registration and
 * leaves the screen.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.adapter.ServersListAdapter;
import com.zalrebex.zangi.items.ServerItem;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;

/**
 * Lists the configured local hosts and the fixed server hosts; choosing one stores it as the RTMP host and reconnects.
 */
public class ServersFragment extends BaseScreenFragment{
    private static final String className = SettingsFragment.class.getCanonicalName();
    private ListView serverList;
    private ServersListAdapter serverListAdapter;
    private ArrayList<ServerItem> servers;
    /**
     * Reused as a scratch item while the list is built; afterwards it holds the last item added.
     */
    private ServerItem currentServer;

    public ServersFragment() {
        setEmail(className);
        setCurrentScreen(ScreenId.ABOUT_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.server_list_fragment,container, false);
        serverList = (ListView) rootView.findViewById(R.id.server_list);
        serverListAdapter = new ServersListAdapter(getActivity());
        serverList.setAdapter(serverListAdapter);

        servers = new ArrayList<>();
        // Private-network servers are not built in: they come from the settings, comma separated.
        for (String host : getPreferences().getString("LOCAL_SERVER_HOSTS", "").split(",")) {
            // split keeps blank pieces between commas and trim removes spaces, so " a , ,b" yields
            // the hosts "a" and "b". An empty preference gives a single empty piece, which is
            // skipped.
            if (!host.trim().isEmpty()) {
                currentServer = new ServerItem();
                currentServer.setHost(host.trim());
                servers.add(currentServer);
            }
        }
        String[] value = new String[]{
                "zms-us1.voip.example",
                "vzgo.voip.example",
                "smstest.voip.example",
                "media.example",
                "zvc7.voip.example",
                "zvx1.chat.example",
                "zvx2.chat.example",
                "203.0.113.1",
                "203.0.113.2",
                "203.0.113.3",
                "203.0.113.4",
                "203.0.113.5",
                "203.0.113.6",
                "203.0.113.7",
                "aws0.voip.example",
                "aws.voip.example",
                "aws1.voip.example",
                "aws2.voip.example",
                "aws3.voip.example",
                "aws4.voip.example",
                "aws5.voip.example",
                "aws6.voip.example",
                "aws7.voip.example",
                "aws8.voip.example",
                "aws9.voip.example",
                "aws10.voip.example"
        };
        // Adds one ServerItem per entry in the order of the array, after the configured hosts.
        for (int i=0; i<value.length; i++){
            currentServer =  new ServerItem();
            currentServer.setHost(value[i]);
            servers.add(currentServer);
        }
        // update hands over the list, and notifyDataSetChanged makes the list view redraw with it.
        serverListAdapter.update(servers);
        serverListAdapter.notifyDataSetChanged();

        serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Store the chosen RTMP host, then restart the connection with it
                getPreferences().putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", servers.get(position).getHost(), true);
                // The host is saved before registration is stopped and started again, so the new
                // value is in place when register runs.
                RegistrationService.instance.stopRegistration();
                RegistrationService.instance.register();
                // The screen closes after each selection.
                goBack();
            }
        });

        return rootView;
    }
}
