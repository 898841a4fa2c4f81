/*
 * Shows a fixed four-row contact list and turns a tap on a row into an outside action.
 * onCreateView inflates the layout and sets up the RecyclerView with a vertical layout, dividers
 * and a touch listener bound to this fragment. onActivityCreated, which the fragment lifecycle
 * calls afterward, fills the adapter. onItemClick maps the tapped position to a dial, chat-link or
 * email intent, so the row order and the case numbers must stay in step.
 */
package app.ui.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DividerItemDecoration;

import com.brivono.sysmobile.R;

import app.data.dao.AppPreferences;
import app.cache.model.PageInfo;
import app.cache.model.Tag;
import app.ui.adapter.SobreAdapter;

import app.util.ContextUtils;

import app.listener.ClienteClickListener;
import app.util.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class ContactFragment extends BaseFragment implements ClienteClickListener{

    //*********************************************************************************** fields
    public RecyclerView recyclerView;
    //*********************************************************************************** fields

    //********************************************************************************* lifecycles
    @Override
    public void onActivityCreated(Bundle savedInstanceState){

        super.onActivityCreated(savedInstanceState);

        // The list is built only when no adapter is attached yet, so a second call on the same
        // view keeps the existing adapter.
        if (recyclerView.getAdapter() == null) {

            final List<Tag> list = new ArrayList<>();

            // Rows 0 to 3 here are the positions onItemClick switches on; inserting or reordering
            // a row changes which action a tap starts.
            list.add(new Tag(R.drawable.ic_phone_in_talk_white_24dp, "Ligar para o fixo"));
            list.add(new Tag(R.drawable.ic_phone_in_talk_white_24dp, "Ligar para o celular"));
            list.add(new Tag(R.drawable.ic_whatsapp_white_24dp, "Conversar pelo WhatsApp"));
            list.add(new Tag(R.drawable.ic_email_white_24dp, "Enviar um email "));

            final SobreAdapter adapter = new SobreAdapter(getActivity(), list);
            recyclerView.setAdapter(adapter);
        }
    }
    //********************************************************************************* lifecycles

    //********************************************************************************** interface
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.about, container, false);

        recyclerView = view.findViewById(R.id.recycler_view_sobre);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        // Registers this fragment, as a ClienteClickListener, to receive the taps that
        // RecyclerItemClickListener reports.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, this));

        final LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(llm);

        setHasOptionsMenu(true);

        return view;
    }


    @Override
    public void onItemClick(View view, int position) {

        String url;
        PackageManager pm;
        PackageInfo pInfo;
        Intent intent;

        switch (position){

            case 0:

                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to press call, so no call permission is needed.
                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:+551133330000"));
                startActivity(intent);

                break;

            case 1:

                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:+5511999990000"));
                startActivity(intent);

                break;

            case 2:

                // The number is appended as written, space included, to the query of a web link
                // that opens a chat with it.
                url = "https://api.whatsapp.com/send?phone=" + "+55 11999990000";
                pm = getActivity().getPackageManager();

                try {

                    // The package lookup acts as an installed check: if com.whatsapp is missing,
                    // getPackageInfo throws NameNotFoundException and the catch shows a toast
                    // instead of opening the link.
                    pInfo = pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);

                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);

                } catch (PackageManager.NameNotFoundException e1) {

                    ContextUtils.showToast(getActivity(), "WhatsApp não instalado em seu dispositivo!");

                    e1.printStackTrace();
                }

                break;

            case 3:

                // The stored collaborator title and company name sign the message body, and each
                // empty value is replaced by "?" so the text has no blank gap.
                final PageInfo collaborator = AppPreferences.getCollaborator(getActivity());

                String name = collaborator.title;

                if(name.isEmpty())
                    name ="?";

                String empresa = AppPreferences.getCompanyName(getActivity());

                if(empresa.isEmpty())
                    empresa ="?";

                // message/rfc822 steers the chooser toward mail apps. EXTRA_EMAIL must be a String
                // array, even for one recipient.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contato@acmedev.example" });
                intent.putExtra(Intent.EXTRA_SUBJECT, "Olá AcmeDev");
                intent.putExtra(Intent.EXTRA_TEXT, "Meu nome é " + name + " da empresa " + empresa + ". Sou usuário do aplicativo SysMobile.");
                final Intent emailer = Intent.createChooser(intent, "Enviar email para a AcmeDev");

                // resolveActivity checks the unwrapped intent, so when no app can handle it
                // neither the chooser nor any app starts. No break follows because this is the
                // last case.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                    startActivity(emailer);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }
    //********************************************************************************** interface
}
