/*
 * Shows each QuestionClass as a row with its question text and a Yes/No radio pair. A click writes
 * "Yes" or "No" into that item's data, and getView restores the checked state from data whenever a
 * row is bound. Recycled rows reuse a ViewHolder. Each button's tag holds the row's current
 * position, so listeners created only once still update the right item.
 */
package com.cynevan.selfregistrationvms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import java.util.List;

public class QuestionAdapter extends ArrayAdapter<QuestionClass> {

    private List<QuestionClass> list;
    Context context;
    private LayoutInflater inflator;

    static class ViewHolder {
        TextView question;
        AppCompatRadioButton btnYes;
        AppCompatRadioButton btnNo;
        RadioGroup rg;
    }

    public QuestionAdapter(Context context, List<QuestionClass> list) {
        super(context, R.layout.yes_no_option, list);
        this.list = list;
        this.context = context;
        inflator = LayoutInflater.from(context);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        if(vi == null) {
            holder = new ViewHolder();
            vi = inflator.inflate(R.layout.yes_no_option, null);
            holder.question = vi.findViewById(R.id.yn_question);
            holder.btnYes = vi.findViewById(R.id.yn_question_yes);
            holder.btnNo = vi.findViewById(R.id.yn_question_no);
            holder.rg = vi.findViewById(R.id.yn_question_group);

            // Final copy so the click lambdas can capture the holder.
            final ViewHolder newHolder = holder;

            holder.btnYes.setOnClickListener(v -> {
                // The position is read from the tag at click time rather than captured, because a
                // recycled row may now show a different item.
                int rowPosition = Integer.parseInt(newHolder.btnYes.getTag().toString());
                newHolder.btnYes.setChecked(true);
                list.get(rowPosition).setData("Yes");
            });

            holder.btnNo.setOnClickListener(v -> {
                int rowPosition = Integer.parseInt(newHolder.btnNo.getTag().toString());
                newHolder.btnNo.setChecked(true);
                list.get(rowPosition).setData("No");
            });
            vi.setTag(holder);
        }
        else {
            holder = (ViewHolder) vi.getTag();
        }

        // Retagged on every bind so the shared listeners follow the row's new position.
        holder.btnYes.setTag(position);
        holder.btnNo.setTag(position);
        holder.question.setText(list.get(position).getQuestion());

        // Any other data value, such as the empty default, clears both buttons.
        if(list.get(position).getData().equals("Yes")) {
            holder.btnYes.setChecked(true);
        }
        else if(list.get(position).getData().equals("No")) {
            holder.btnNo.setChecked(true);
        }
        else {
            holder.rg.clearCheck();
        }
        return vi;
    }

    /**
     * Returns the same list the clicks modify, so a caller reads the answers from it.
     */
    public List<QuestionClass> getList() {
        return list;
    }

}
