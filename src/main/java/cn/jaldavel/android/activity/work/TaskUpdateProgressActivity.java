/*
 * Lets the user edit a task's progress through a text field, which accepts 0 to 10000, kept in
 * sync with a seek bar that shows at most 100. The task arrives as the serializable intent extra
 * "task". Text edits update the task and move the bar, and bar moves write back into the text.
 * Confirming returns the progress to the caller as the "progress" extra, while cancelling just
 * closes the screen.
 */
package cn.jaldavel.android.activity.work;

import android.content.Intent;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.Task;

public class TaskUpdateProgressActivity extends BaseBackActivity
        implements SeekBar.OnSeekBarChangeListener {

    private SeekBar sb_task_progress;
    private EditText et_task_progress;
    private Button btn_task_progress_cancel;
    private Button btn_task_progress_ok;

    /**
     * Shared, mutable state that both the text watcher and the seek bar listener write to; it is
     * null when the intent carried no "task" extra.
     */
    private Task task;

    @Override
    protected int getContentViewID() {
        return R.layout.layout_task_updateprogress;
    }

    @Override
    protected void initView() {
        sb_task_progress=findViewById(R.id.sb_task_progress);
        et_task_progress=findViewById(R.id.et_task_progress);
        btn_task_progress_cancel=findViewById(R.id.btn_task_progress_cancel);
        btn_task_progress_ok=findViewById(R.id.btn_task_progress_ok);
    }

    @Override
    protected void getIntentInfo() {
        task= (Task) getIntent().getSerializableExtra("task");
    }

    @Override
    protected void setListener() {
        btn_task_progress_cancel.setOnClickListener(this);
        btn_task_progress_ok.setOnClickListener(this);

        sb_task_progress.setOnSeekBarChangeListener(this);
        et_task_progress.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Clearing the box appends "0", which re-enters afterTextChanged with "0", so
                    // an empty field means progress 0.
                    if(s.length()==0){
                        s.append("0");
                    }
                    task.setProgress(Integer.valueOf(s.toString()));
                    // A value such as 12345 is clamped; setText re-runs this watcher with "10000",
                    // which then passes the check.
                    if(task.getProgress()>10000){
                        Toast.makeText(TaskUpdateProgressActivity.this,"不能大于10000",Toast.LENGTH_LONG).show();
                        et_task_progress.setText("10000");
                        task.setProgress(10000);
                    }
                    // The tag keeps the full value so onProgressChanged can tell a real value
                    // above 100 from the bar's cap of 100.
                    sb_task_progress.setTag(task.getProgress());
                    // The bar shows the smaller of the value and 100, so 250 appears as a full
                    // bar.
                    if(task.getProgress()<=100){
                        sb_task_progress.setProgress(task.getProgress());
                    }else{
                        sb_task_progress.setProgress(100);
                    }

                }catch (Exception e){
                    // Integer.valueOf throws for text that is not an int, such as "-" alone or a
                    // number beyond int range; the task keeps its previous progress.
                    Toast.makeText(TaskUpdateProgressActivity.this,"只能输入整数。",Toast.LENGTH_LONG).show();
                }
                // Keeps the cursor at the end after text was appended or replaced.
                Selection.setSelection(s, s.length());
            }
        });
    }

    @Override
    protected void fillDatas() {
        if(task==null){
            Toast.makeText(this,"任务对象为null。",Toast.LENGTH_LONG).show();
            // Without a task there is nothing to update, so the OK button stops taking taps.
            btn_task_progress_ok.setClickable(false);
        }else{
            et_task_progress.setText(String.valueOf(task.getProgress()));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_task_progress_ok:
                updateTaskProgress();
                break;
            case R.id.btn_task_progress_cancel:
                finish();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        //每当进度条状态发生变化时触发
        if(task==null){
            return;
        }
        // Below 100 the bar's value is exact, so it overwrites both the text and the task.
        if(progress<100){
            et_task_progress.setText(String.valueOf(progress));
            task.setProgress(progress);
        }else{
            // A null tag means the text watcher has not run yet, so there is no typed value to
            // preserve.
            if(seekBar.getTag()==null){
                et_task_progress.setText(String.valueOf(progress));
                task.setProgress(progress);
            }else{
                // If the tag holds 250, a bar at 100 keeps "250" in the text instead of cutting it
                // down to 100.
                if(Integer.valueOf(seekBar.getTag().toString())>=100){
                    et_task_progress.setText(seekBar.getTag().toString());
                    task.setProgress(Integer.valueOf(seekBar.getTag().toString()));
                }else{
                    et_task_progress.setText(String.valueOf(progress));
                    task.setProgress(progress);
                }
            }

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //在进度条开始拖动时触发
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    //在进度条结束拖动时触发

    }

    private void updateTaskProgress(){
        try {
            // Re-parses the text on confirm; if that fails, the screen stays open so the user can
            // correct it.
            task.setProgress(Integer.valueOf(et_task_progress.getText().toString()));
        }catch (Exception e){
            Toast.makeText(this,"进度值不是整数。",Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent();
        //设置返回数据
        intent.putExtra("progress",task.getProgress());
        // Result code 1 carries the new progress; cancel finishes without setting any result.
        setResult(1, intent);
        finish();
    }
}
