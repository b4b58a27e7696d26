package it.fenletec.gea5.common.reading;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.SottoSegnalazione;

/**
 * The rules of a reading: field properties, photo names, dictionaries and the checks a value and
 * its anomaly codes go through before the reading is stored.
 */
public class ReadingHelper {

    /** Result of checkConsumption. */
    public static final int CONSUMPTION_OK = 0;
    public static final int CONSUMPTION_LOW = -1;
    public static final int CONSUMPTION_HIGH = 1;
    /** The value is below the previous reading. */
    public static final int CONSUMPTION_BELOW_PREVIOUS = -2;
    /** The value equals the previous reading. */
    public static final int CONSUMPTION_NULL = 2;

    /** What an anomalous consumption asks for (getAnomalyAction). */
    public static final int ANOMALY_ACCEPT = 0;
    /** A segnalazione must be chosen. */
    public static final int ANOMALY_REQUIRE_SEGNALAZIONE = 1;
    /** The reader must save the value again to confirm it. */
    public static final int ANOMALY_RETRY = 2;
    /** The reader is asked whether to keep the value. */
    public static final int ANOMALY_CONFIRM = 3;

    /** Fields whose value is a catalogue id; the catalogue's nome_campo is the name without "_nuova"/"_nuovo". */
    private static final String[] CATALOGUE_FIELDS = {"marca_nuova", "classe_nuova", "modello_nuovo",
            "fabbricante_nuovo", "materiale_nuovo", "categoria_merceologica_nuova"};

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    public static ReadingFieldProperties getFieldProperties(Context context, String fieldName) {
        ReadingFieldProperties props = new ReadingFieldProperties();
        if (fieldName == null)
            return props;
        if (Arrays.asList(CATALOGUE_FIELDS).contains(fieldName)) {
            props.CataloghiCategoria = fieldName.substring(0, fieldName.lastIndexOf('_'));
        } else if (fieldName.equals("locazione_nuova")) {
            props.IsLocazione = true;
        } else if (fieldName.equals("acc_nuova")) {
            props.ComboItems = new ArrayList<>();
            props.ComboItems.add(new ReadingComboItem("A", R.string.lettura_acc_accessibile));
            props.ComboItems.add(new ReadingComboItem("N", R.string.lettura_acc_non_accessibile));
            props.ComboItems.add(new ReadingComboItem("P", R.string.lettura_acc_parzialmente_accessibile));
        } else if (fieldName.equals("tipo_quadrante_nuovo")) {
            props.ComboItems = new ArrayList<>();
            props.ComboItems.add(new ReadingComboItem("L", R.string.lettura_tipo_quadrante_lancette));
            props.ComboItems.add(new ReadingComboItem("N", R.string.lettura_tipo_quadrante_numerico));
        }
        return props;
    }

    /**
     * "ente_sequenza_matricola_date_index.jpg", e.g. "3_000012_A123_20240131_1.jpg": the five
     * '_'-separated parts the photo upload expects, sequenza padded to six digits.
     */
    public static String getPhotoFileName(Lettura lettura, int indiceFoto) {
        return buildPhotoFileName(lettura.ente_id, lettura.sequenza, lettura.matricola, indiceFoto);
    }

    public static String getPhotoFileNameExtra(LetturaExtra lettura, int indiceFoto) {
        return buildPhotoFileName(lettura.ente_id, lettura.sequenza, lettura.matricola, indiceFoto);
    }

    private static String buildPhotoFileName(int enteId, int sequenza, String matricola, int indiceFoto) {
        String mat = matricola == null ? "" : matricola.replaceAll("[^A-Za-z0-9]", "");
        String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        return String.format(Locale.US, "%d_%06d_%s_%s_%d.jpg", enteId, sequenza, mat, date, indiceFoto);
    }

    public static String getDictionaryFornitura(String code) {
        int resId = 0;
        if (code != null) {
            switch (code) {
                case "A": resId = R.string.dict_fornitura_A; break;
                case "E": resId = R.string.dict_fornitura_E; break;
                case "G": resId = R.string.dict_fornitura_G; break;
                case "T": resId = R.string.dict_fornitura_T; break;
            }
        }
        return dictionary(code, resId);
    }

    public static String getDictionaryPeriodicita(String code) {
        int resId = 0;
        if (code != null) {
            switch (code) {
                case "A": resId = R.string.dict_perdiocita_A; break;
                case "E": resId = R.string.dict_perdiocita_E; break;
                case "M": resId = R.string.dict_perdiocita_M; break;
                case "P": resId = R.string.dict_perdiocita_P; break;
                case "S": resId = R.string.dict_perdiocita_S; break;
                case "V": resId = R.string.dict_perdiocita_V; break;
                case "Y": resId = R.string.dict_perdiocita_Y; break;
            }
        }
        return dictionary(code, resId);
    }

    /** The label of an accessibility code, among the choices of the acc_nuova field. */
    public static String getDictionaryAccessibilita(String code) {
        int resId = 0;
        for (ReadingComboItem item : getFieldProperties(null, "acc_nuova").ComboItems) {
            if (item.Code.equals(code))
                resId = item.DescriptionResId;
        }
        return dictionary(code, resId);
    }

    /** The label of a code, or the code itself when it has none or no screen is open. */
    private static String dictionary(String code, int resId) {
        Context context = AppContext.mainActivity;
        if (resId == 0 || context == null)
            return code;
        return context.getString(resId);
    }

    /** A reading stored by the walk-by radio: stamps it as a manual save does, with the GPS fix in the walk-by fields. */
    public static void prepareLetturaForRadioSave(Lettura lettura) {
        stampSave(lettura);
        if (AppContext.gpsHelper != null && AppContext.gpsHelper.hasLocation()) {
            lettura.latitudine_walkby = String.valueOf(AppContext.gpsHelper.getLatitude());
            lettura.longitudine_walkby = String.valueOf(AppContext.gpsHelper.getLongitude());
            lettura.altitudine_walkby = String.valueOf(AppContext.gpsHelper.getAltitude());
            lettura.pdop = String.valueOf(AppContext.gpsHelper.getPdop());
            lettura.numero_satelliti = AppContext.gpsHelper.getSatellitesCount();
        }
    }

    /** Time, terminal and accessibility every stored reading carries. */
    public static void stampSave(Lettura lettura) {
        lettura.stato_time = JavaHelper.GetUTCDateTimeAsDate();
        lettura.data_lettura_int = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
        if (AppContext.Letturista != null)
            lettura.terminale = AppContext.Letturista.letturista_numero;
        if (JavaHelper.isNullOrEmpty(lettura.acc_nuova))
            lettura.acc_nuova = lettura.acc;
    }

    /** A number written with a decimal comma or point ("12,5", "12.5"), or null. */
    public static Double parseValue(String value) {
        if (value == null || !value.trim().matches("-?\\d+([.,]\\d+)?"))
            return null;
        return Double.valueOf(value.trim().replace(',', '.'));
    }

    /**
     * The format of a typed value: a number, with decimals only when the appalto asks for them,
     * and no more integer digits than the rilevazione's lunghezza_max. Returns the message of the
     * first rule broken, or 0.
     */
    public static int checkValueFormat(String value, LetturaRilevazione rilevazione, Appalto appalto) {
        if (!value.trim().matches(appalto != null && appalto.flag_richiesti_decimali == 1 ? "\\d+([.,]\\d+)?" : "\\d+"))
            return R.string.reading_warning_field_numeric;
        String integerPart = value.trim().split("[.,]")[0];
        if (rilevazione.lunghezza_max > 0 && integerPart.length() > rilevazione.lunghezza_max)
            return R.string.alert_digits_message;
        return 0;
    }

    /** The previous reading of the rilevazione: the company's when known, else the ente's. */
    public static Double getPreviousValue(LetturaRilevazione rilevazione) {
        Double previous = parseValue(rilevazione.lettura_precedente_ditta);
        return previous != null ? previous : parseValue(rilevazione.lettura_precedente_ente);
    }

    /** The date of the previous reading, matching getPreviousValue. */
    public static Date getPreviousDate(Lettura lettura, LetturaRilevazione rilevazione) {
        if (parseValue(rilevazione.lettura_precedente_ditta) != null)
            return parseDate(lettura.data_lettura_precedente_ditta);
        return parseDate(lettura.data_lettura_precedente_ente);
    }

    public static Date parseDate(String value) {
        if (JavaHelper.isNullOrEmpty(value))
            return null;
        for (String pattern : new String[]{"yyyy-MM-dd", "dd/MM/yyyy", "dd-MM-yyyy"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                return format.parse(value.trim());
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }

    /**
     * The values the reading may take: limite_minimo/limite_massimo of the rilevazione when set
     * (a missing one is open), else the previous reading plus consumo_gg for each day since it,
     * widened by perc_min below and perc_max above (the reading's percentages, or the appalto's
     * when the reading has none). Null when neither can be worked out.
     */
    public static double[] getExpectedRange(Lettura lettura, LetturaRilevazione rilevazione, Appalto appalto, Date when) {
        Double min = parseValue(rilevazione.limite_minimo);
        Double max = parseValue(rilevazione.limite_massimo);
        if (min != null || max != null)
            return new double[]{min != null ? min : Double.NEGATIVE_INFINITY, max != null ? max : Double.POSITIVE_INFINITY};

        Double previous = getPreviousValue(rilevazione);
        Date previousDate = getPreviousDate(lettura, rilevazione);
        if (lettura.consumo_gg <= 0 || previous == null || previousDate == null)
            return null;
        long days = Math.max(0, (when.getTime() - previousDate.getTime()) / DAY_MS);
        double expected = lettura.consumo_gg * days;
        int percMin = lettura.perc_min > 0 ? lettura.perc_min : (appalto != null ? appalto.perc_min : 0);
        int percMax = lettura.perc_max > 0 ? lettura.perc_max : (appalto != null ? appalto.perc_max : 0);
        return new double[]{previous + expected * (1 - percMin / 100.0), previous + expected * (1 + percMax / 100.0)};
    }

    /** How the value compares with the previous reading and the expected range (CONSUMPTION_*). */
    public static int checkConsumption(double value, Lettura lettura, LetturaRilevazione rilevazione, Appalto appalto, Date when) {
        Double previous = getPreviousValue(rilevazione);
        if (previous != null && value < previous)
            return CONSUMPTION_BELOW_PREVIOUS;
        if (previous != null && value == previous)
            return CONSUMPTION_NULL;
        double[] range = getExpectedRange(lettura, rilevazione, appalto, when);
        if (range != null && value < range[0])
            return CONSUMPTION_LOW;
        if (range != null && value > range[1])
            return CONSUMPTION_HIGH;
        return CONSUMPTION_OK;
    }

    /**
     * What an anomalous consumption asks of the reader, in this order: a segnalazione when the
     * appalto requires one for that kind of anomaly (obbligo_segn_su_consumo_anomalo, _alto,
     * _basso, _nullo) and none is chosen; the value saved again while lettura.retry_lettura_anomala
     * is below the appalto's num_retry_lettura_anomala; a confirmation when flag_avvisa_consumo_anomalo
     * is set. A zero consumption is an anomaly only for obbligo_segn_su_consumo_nullo.
     */
    public static int getAnomalyAction(int consumption, Appalto appalto, Lettura lettura, boolean hasSegnalazione) {
        if (consumption == CONSUMPTION_OK || appalto == null)
            return ANOMALY_ACCEPT;
        boolean high = consumption == CONSUMPTION_HIGH;
        boolean low = consumption == CONSUMPTION_LOW || consumption == CONSUMPTION_BELOW_PREVIOUS;
        boolean none = consumption == CONSUMPTION_NULL;
        if (none && appalto.obbligo_segn_su_consumo_nullo != 1)
            return ANOMALY_ACCEPT;
        boolean segnRequired = (!none && appalto.obbligo_segn_su_consumo_anomalo == 1)
                || (high && appalto.obbligo_segn_su_consumo_alto == 1)
                || (low && appalto.obbligo_segn_su_consumo_basso == 1)
                || (none && appalto.obbligo_segn_su_consumo_nullo == 1);
        if (segnRequired && !hasSegnalazione)
            return ANOMALY_REQUIRE_SEGNALAZIONE;
        if (none)
            return ANOMALY_ACCEPT;
        if (lettura.retry_lettura_anomala < appalto.num_retry_lettura_anomala)
            return ANOMALY_RETRY;
        if (appalto.flag_avvisa_consumo_anomalo == 1)
            return ANOMALY_CONFIRM;
        return ANOMALY_ACCEPT;
    }

    /** The message naming an anomalous consumption. */
    public static int getConsumptionMessage(int consumption) {
        switch (consumption) {
            case CONSUMPTION_HIGH: return R.string.anomaly_higher;
            case CONSUMPTION_BELOW_PREVIOUS: return R.string.anomaly_lower_than_prec;
            default: return R.string.anomaly_lower;
        }
    }

    /**
     * The anomaly codes against the value: without a value a segnalazione that allows a missing
     * reading (flag_non_lettura) is required; a value with a segnalazione that only allows a
     * missing reading is refused; a sotto-segnalazione is required when the segnalazione has some
     * and does not make it optional; flag_nota requires the note. Returns the message of the first
     * rule broken, or 0; a missing sotto-segnalazione or note is returned as the label of that field
     * (lettura_segnalazione_sotto, lettura_nota_nuova), to be named in reading_warning_field_required.
     */
    public static int checkSegnalazione(boolean hasValue, Segnalazione segnalazione, boolean hasSottoSegnalazioni, SottoSegnalazione sottoSegnalazione, String nota) {
        if (segnalazione == null)
            return hasValue ? 0 : R.string.reading_error_no_segn;
        if (!hasValue && segnalazione.flag_non_lettura != 1)
            return R.string.reading_error_anomaly_null_segn;
        if (hasValue && segnalazione.flag_lettura != 1 && segnalazione.flag_non_lettura == 1)
            return R.string.reading_warning_flags;
        if (hasSottoSegnalazioni && sottoSegnalazione == null && segnalazione.flag_sottosegnalazione_opzionale != 1)
            return R.string.lettura_segnalazione_sotto;
        if (segnalazione.flag_nota == 1 && JavaHelper.isNullOrEmpty(nota))
            return R.string.lettura_nota_nuova;
        return 0;
    }
}
