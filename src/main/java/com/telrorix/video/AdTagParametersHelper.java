/*
 * Copies a loosely typed map into the ad tag builder, one known key per setter. Keys outside the
 * switch are dropped without notice.
 */
package com.telrorix.video;

import android.content.Context;

import com.alletec.doris.ext.ima.entity.AdTagParameters;
import com.alletec.doris.ext.ima.entity.AdTagParametersBuilder;

import java.util.Map;

/**
 * Builds doris' AdTagParameters from the JS ad tag parameter map, whose keys are the ad tag query
 * names (iu, cust_params, ...). The app's package and label stand in for a missing msid and an.
 */
class AdTagParametersHelper {

    private AdTagParametersHelper() {
    }

    static AdTagParameters createAdTagParameters(Context context, Map map) {
        // The defaults are set before the map is read, so "msid" and "an" entries in the map
        // override them.
        AdTagParametersBuilder builder = new AdTagParametersBuilder()
                .setMsid(context.getPackageName())
                .setAn(String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
        // A null map still yields parameters carrying the two defaults.
        if (map == null) {
            return builder.build();
        }
        for (Object key : map.keySet()) {
            // Every value is turned into text. A Double 1.0 under tfcd therefore arrives as "1.0",
            // and a null value stays null.
            String value = map.get(key) != null ? String.valueOf(map.get(key)) : null;
            // Matching is exact and case-sensitive, so a key such as "IU" is ignored.
            switch (String.valueOf(key)) {
                case "iu": builder.setIu(value); break;
                case "cust_params": builder.setCustParams(value); break;
                case "sz": builder.setSz(value); break;
                case "tfcd": builder.setTfcd(value); break;
                case "description_url": builder.setDescriptionUrl(value); break;
                case "ppid": builder.setPpid(value); break;
                case "ptpl": builder.setPtpl(value); break;
                case "ptpln": builder.setPtpln(value); break;
                case "ciu_szs": builder.setCiuSzs(value); break;
                case "mpt": builder.setMpt(value); break;
                case "mpv": builder.setMpv(value); break;
                case "npa": builder.setNpa(value); break;
                case "rdid": builder.setRdid(value); break;
                case "idtype": builder.setIdtype(value); break;
                case "is_lat": builder.setIsLat(value); break;
                case "session_update_url": builder.setSessionUpdateUrl(value); break;
                case "vconp": builder.setVconp(value); break;
                case "vpa": builder.setVpa(value); break;
                case "vpmute": builder.setVpmute(value); break;
                case "output": builder.setOutput(value); break;
                case "pp": builder.setPp(value); break;
                case "msid": builder.setMsid(value); break;
                case "an": builder.setAn(value); break;
                case "url": builder.setUrl(value); break;
            }
        }
        // A map holds each key once, so the order of iteration cannot change which value a setter
        // ends with.
        return builder.build();
    }
}
