/*
 * Shows a list of PhoneNumber rows in a RecyclerView, each row displaying the record id and the
 * number. The adapter keeps the list it was given rather than a copy, so the caller's list is what
 * it counts and binds. Each row's WhatsApp and delete buttons report to the same ItemClickListener
 * with the tapped view and the row position, and the caller tells the buttons apart.
 */
package mobi.melvanor.openinwhatsapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class NumberAdapter extends RecyclerView.Adapter {
    private final Context context;
    private ArrayList<PhoneNumber> numbers;
    private ItemClickListener listener;

    NumberAdapter(Context context, ArrayList<PhoneNumber> numbers, ItemClickListener listener) {
        this.context = context;
        this.numbers = numbers;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return numbers.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createNumberViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createNumberViewHolder is the only source of holders and there is
        // a single view type.
        bindItem((NumberViewHolder) holder, position);
    }

    public void bindItem(NumberViewHolder holder, int position) {
        holder.idText.setText(String.valueOf(this.numbers.get(position).getId()));
        holder.nameText.setText(this.numbers.get(position).getNumber());
    }

    public NumberViewHolder createNumberViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item, parent, false);
        return new NumberViewHolder(this.context, view, this.listener);
    }

    static class NumberViewHolder extends RecyclerView.ViewHolder {

        TextView idText;
        TextView nameText;
        ImageView btnWhatsapp;
        ImageView btnDelete;

        NumberViewHolder(final Context context, View v, final ItemClickListener listener) {
            super(v);
            idText = v.findViewById(R.id.itemID);
            nameText = v.findViewById(R.id.itemName);
            btnWhatsapp = v.findViewById(R.id.btnWhatsapp);
            btnDelete = v.findViewById(R.id.btnDelete);


            btnWhatsapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null){
                        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is
                        // being removed or has not yet been laid out.
                        listener.onItemClick(context, view, getAdapterPosition());
                    }
                }
            });

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null){
                        // This is the same call as the WhatsApp button makes; the view passed in
                        // is the only way a listener can tell delete apart.
                        listener.onItemClick(context, view, getAdapterPosition());
                    }
                }
            });

        }

    }

}
