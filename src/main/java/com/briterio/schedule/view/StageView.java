/*
 * Sets a Stage's name as the text and colours it from stage.color, which is read with
 * Color.parseColor. StagesListAdapter binds it as a draggable row.
 */
package com.briterio.schedule.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.briterio.performers.model.database.entity.Stage;
import com.briterio.schedule.R;

/**
 * Header of a stage column: the stage's name in the stage's colour.
 */
public class StageView extends AppCompatTextView
{
    public StageView(Context context)
    {
        super(context);
    }

    public StageView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * A non-empty stage.color must be a form Color.parseColor accepts, such as #rrggbb; a null or
     * empty colour uses main_brand_color.
     */
    public void bind(Stage stage)
    {
        setText(stage.name);
        // Same fallback as the grid: the brand colour when the stage has none.
        setTextColor(!TextUtils.isEmpty(stage.color) ? Color.parseColor(stage.color) : getResources().getColor(R.color.main_brand_color));
    }
}
