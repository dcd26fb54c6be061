/*
 * Each created view registers a local receiver for ACTION_DELETE_MESSAGE, which onDestroyView
 * removes again. onResume reloads the list. Tapping a row fetches the message and marks it read in
 * one background call. It then records the message id in openMessageId, calls showAlertDialog with
 * ACTION_DELETE_MESSAGE as the last argument, and reloads the list. When that action is broadcast,
 * the receiver deletes the message whose id is in openMessageId and reloads. Results are applied
 * only while isActive() is true.
 */
package com.cyratia.imbeam.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyratia.imbeam.R;
import com.cyratia.imbeam.tasks.BeamAsyncTask;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in member's messages, unread ones in bold. Opening a message shows it and marks it
 * read; its alert offers to delete it.
 */
public class MessageListFragment extends BeamFragment {

    public static final String ACTION_DELETE_MESSAGE = "Action.DeleteMessage";

    private BroadcastReceiver messageReceiver;
    private List<Message> messages = new ArrayList<Message>();
    private ArrayAdapter<Message> adapter;
    /**
     * Holds the id of the message last opened, which the receiver reads. Opening another message
     * overwrites it, so only the latest opened message can be deleted.
     */
    private long openMessageId;

    public static MessageListFragment newInstance() {
        return new MessageListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        messageReceiver = new MessageReceiver();
        // Registration is paired with the unregister in onDestroyView. The receiver therefore
        // lives exactly as long as this view, and a rebuilt view registers a fresh one.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(messageReceiver,
                new IntentFilter(ACTION_DELETE_MESSAGE));

        View rootView = inflater.inflate(R.layout.message_list, null);

        // super.getView inflates or reuses a two-line row and fills text1 from toString(). Both
        // lines are then overwritten with the subject and the body.
        adapter = new ArrayAdapter<Message>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, messages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Message message = getItem(position);
                TextView subject = (TextView) view.findViewById(android.R.id.text1);
                subject.setText(message.getSubject());
                // The typeface is set on both branches because recycled rows would otherwise keep
                // the bold or normal style of an earlier message.
                subject.setTypeface(null, message.isRead() ? Typeface.NORMAL : Typeface.BOLD);
                ((TextView) view.findViewById(android.R.id.text2)).setText(message.getBody());
                return view;
            }
        };
        ListView list = (ListView) rootView.findViewById(R.id.message_list);
        // The empty view is shown in place of the list while messages is empty.
        list.setEmptyView(rootView.findViewById(R.id.empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMessage(messages.get(position).getId());
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(messageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume picks up changes made while the fragment was in the
        // background.
        loadMessages();
    }

    private void loadMessages() {
        new BeamAsyncTask<Void, List<Message>>(this) {
            @Override
            protected List<Message> handleDoInBackground(BeamTransport beamTransport, Void... params) {
                return beamTransport.getMessages(getBeamAccount().getId());
            }

            @Override
            protected void handlePostExecute(List<Message> result) {
                if (isActive()) {
                    // The list is replaced in place because the adapter holds this same list
                    // object.
                    messages.clear();
                    messages.addAll(result);
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute((Void) null);
    }

    private void openMessage(final long messageId) {
        new BeamAsyncTask<Void, Message>(this) {
            @Override
            protected Message handleDoInBackground(BeamTransport beamTransport, Void... params) {
                Message message = beamTransport.getMessage(getBeamAccount().getId(), messageId);
                // The message is fetched before it is marked read, so the returned copy reflects
                // its state before this open.
                beamTransport.markMessageRead(getBeamAccount().getId(), messageId);
                return message;
            }

            @Override
            protected void handlePostExecute(Message message) {
                if (isActive()) {
                    openMessageId = messageId;
                    getBeamActivity().showAlertDialog(message.getSubject(), message.getBody(), getString(R.string.ok),
                            getString(R.string.delete), null, ACTION_DELETE_MESSAGE);
                    // The reload makes the opened message lose its bold style.
                    loadMessages();
                }
            }
        }.execute((Void) null);
    }

    protected class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_DELETE_MESSAGE.equals(intent.getAction()) && isActive()) {
                // The id is copied into a final local before the background call, so opening
                // another message in the meantime does not change which message gets deleted.
                final long messageId = openMessageId;
                new BeamAsyncTask<Void, Void>(MessageListFragment.this) {
                    @Override
                    protected Void handleDoInBackground(BeamTransport beamTransport, Void... params) {
                        beamTransport.deleteMessage(getBeamAccount().getId(), messageId);
                        return null;
                    }

                    @Override
                    protected void handlePostExecute(Void result) {
                        if (isActive()) {
                            loadMessages();
                        }
                    }
                }.execute((Void) null);
            }
        }
    }
}
