package pt.elsif.mobileorders;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Date field. It holds the date as yyyy-MM-dd ("" for no date), shows it in the short local
 * format, and a tap opens a date picker.
 */
public class Edata extends Button {

    private String m_data = "";

    public Edata(Context context) {
        super(context);
        Init();
    }

    public Edata(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public Edata(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init();
    }

    private void Init() {
        setText("");
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no date (or an unreadable one) the picker opens on today.
                GregorianCalendar cal = Funcoes.GetCalendarFromDataAMD(m_data);
                if (cal == null) cal = new GregorianCalendar();
                DatePickerDialog dial = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int ano, int mes, int dia) {
                        setDataAMD(Funcoes.getCalendarDate(new GregorianCalendar(ano, mes, dia), "yyyy-MM-dd"));
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                dial.show();
            }
        });
    }

    public String getDataAMD() {
        return m_data;
    }

    public void setDataAMD(String dataAMD) {
        m_data = dataAMD == null ? "" : dataAMD;
        setText(Funcoes.gData(m_data));
    }
}
