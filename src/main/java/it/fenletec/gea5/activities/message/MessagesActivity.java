/*
 * Shows the stored messages as a scrolling list. onCreate loads the Messaggio rows from CommonsDAO
 * and turns each one into a map with body, date and title keys. A SimpleAdapter then binds each
 * map to one row of the list, and the cancel button handler closes the screen.
 */
package it.fenletec.gea5.activities.message;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Messaggio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        List<Map<String, Object>> data = new ArrayList<>();
        Map<String, Object> datum;
        List<Messaggio> messaggioList = CommonsDAO.getMessaggioForList();
        for (Messaggio m : messaggioList) {
            datum = new HashMap<>(2);
            datum.put("body", m.contenuto);
            // The shown date joins the device's medium date format and its time format with a
            // space, so both parts follow the user's locale settings.
            datum.put("date", DateFormat.getMediumDateFormat(this).format(m.data_ora) + " "+ DateFormat.getTimeFormat(this).format(m.data_ora));
            datum.put("title", m.titolo);
            data.add(datum);
        }

        ListView messagesList = findViewById(R.id.messageList);
        // The key array and the view id array are matched by position: body goes to messageBody,
        // date to messageDate and title to messageTitle.
        messagesList.setAdapter(new SimpleAdapter(this, data, R.layout.messages_list_row,
                new String[] {"body", "date", "title" },
                new int[] {R.id.messageBody, R.id.messageDate, R.id.messageTitle }));

        LogHelper.logActivityNavigation(MessagesActivity.class);
    }

    public void messageBtnCancelClick(View view) {
        finish();
    }

}
