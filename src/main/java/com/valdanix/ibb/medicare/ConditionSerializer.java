/*
 * Converts Condition objects to and from JSON for Gson, choosing a concrete subclass from the
 * "type" field when reading and from getType() when writing. The injected Gson then maps that
 * subclass's fields. Ten Api.ModelType values are handled, each mapped to the same class both
 * ways, and other constants give null. On reading, seven of these types also copy the code into
 * the name when the condition's standard is use_text; MEDICARE, SELF_ENTERED and VA_LIGHTHOUSE
 * skip that step. serialize reparses Gson's text into a JsonObject.
 */
package com.valdanix.ibb.medicare;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseCondition;
import com.valdanix.ibb.models.CareSourceCondition;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.EpicCondition;
import com.valdanix.ibb.models.HealthPartnersCondition;
import com.valdanix.ibb.models.HumanaCondition;
import com.valdanix.ibb.models.MedicareCondition;
import com.valdanix.ibb.models.SelfEnteredCondition;
import com.valdanix.ibb.models.TricareCondition;
import com.valdanix.ibb.models.UnitedHealthcareCondition;
import com.valdanix.ibb.models.VaCondition;

import java.lang.reflect.Type;

@SuppressWarnings("ALL")
public class ConditionSerializer
        implements JsonSerializer<Condition>, JsonDeserializer<Condition> {

    /**
     * Maps the chosen subclass; the adapter itself only decides which class to use.
     */
    private Gson gson;

    /**
     * Turns the JSON string from gson.toJson back into a tree for serialize's return value.
     */
    private JsonParser parser;

    public ConditionSerializer(Gson gson) {
        this.gson = gson;
        this.parser = new JsonParser();

    }

    @Override
    public Condition deserialize(JsonElement jsonElement, Type type,
            JsonDeserializationContext jsonDeserializationContext)
            throws JsonParseException {

        // Requires a JSON object with a "type" string. Without it, primJson is null and
        // getAsString throws NullPointerException, and a string that is not an exact Api.ModelType
        // name makes valueOf throw IllegalArgumentException.
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        JsonPrimitive primJson = jsonObject.getAsJsonPrimitive("type");

        if (Api.ModelType.valueOf(primJson.getAsString()) ==
            Api.ModelType.MEDICARE) {
            return gson.fromJson(jsonObject, MedicareCondition.class);
        }
        else if (Api.ModelType.valueOf(primJson.getAsString()) ==
                 Api.ModelType.SELF_ENTERED) {
            return gson.fromJson(jsonObject, SelfEnteredCondition.class);
        }
        else if (Api.ModelType.valueOf(primJson.getAsString()) ==
                 Api.ModelType.TRICARE) {
            TricareCondition tc =
                    gson.fromJson(jsonObject, TricareCondition.class);
            // With standard use_text, the code value is copied into name, replacing any name read
            // from the JSON. For example, {"type":"TRICARE","standard":"use_text","code":"back
            // pain"} comes back with name "back pain", while a null or other standard leaves name
            // as parsed. The VA, EPIC, HUMANA, UNITED_HEALTHCARE, CARE_SOURCE and HEALTH_PARTNERS
            // branches repeat this step with their own subclasses.
            if (tc.getStandard() == Api.Standard.use_text) {
                tc.setName(tc.getCode());
            }
            return tc;
        }
        else if (Api.ModelType.valueOf(primJson.getAsString()) ==
                 Api.ModelType.VA) {
            VaCondition vc = gson.fromJson(jsonObject, VaCondition.class);
            if (vc.getStandard() == Api.Standard.use_text) {
                vc.setName(vc.getCode());
            }
            return vc;
        }
        else if (Api.ModelType.valueOf(primJson.getAsString()) ==
                 Api.ModelType.EPIC) {
            EpicCondition ec = gson.fromJson(jsonObject, EpicCondition.class);
            if (ec.getStandard() == Api.Standard.use_text) {
                ec.setName(ec.getCode());
            }
            return ec;
        }
        else if (Api.ModelType.valueOf(primJson.getAsString()) ==
                 Api.ModelType.HUMANA) {
            HumanaCondition hc =
                    gson.fromJson(jsonObject, HumanaCondition.class);
            if (hc.getStandard() == Api.Standard.use_text) {
                hc.setName(hc.getCode());
            }
            return hc;
        }
        else if (Api.ModelType.valueOf(primJson.getAsString()) ==
                 Api.ModelType.UNITED_HEALTHCARE) {
            UnitedHealthcareCondition uhc =
                    gson.fromJson(jsonObject, UnitedHealthcareCondition.class);
            if (uhc.getStandard() == Api.Standard.use_text) {
                uhc.setName(uhc.getCode());
            }
            return uhc;
        }
        else if (Api.ModelType.valueOf(primJson.getAsString()) ==
                 Api.ModelType.CARE_SOURCE) {
            CareSourceCondition csc =
                    gson.fromJson(jsonObject, CareSourceCondition.class);
            if (csc.getStandard() == Api.Standard.use_text) {
                csc.setName(csc.getCode());
            }
            return csc;
        }
        else if (Api.ModelType.valueOf(primJson.getAsString()) ==
                 Api.ModelType.HEALTH_PARTNERS) {
            HealthPartnersCondition hpc =
                    gson.fromJson(jsonObject, HealthPartnersCondition.class);
            if (hpc.getStandard() == Api.Standard.use_text) {
                hpc.setName(hpc.getCode());
            }
            return hpc;
        }
        else if (Api.ModelType.valueOf(primJson.getAsString()) ==
            Api.ModelType.VA_LIGHTHOUSE) {
            // VA_LIGHTHOUSE conditions are returned as parsed, without the code-to-name copy.
            return gson.fromJson(jsonObject, VaLighthouseCondition.class);
        }
        else {
            // Reached only by an Api.ModelType constant not named above.
            return null;
        }

    }

    public JsonElement serialize(Condition src, Type typeOfSrc,
            JsonSerializationContext context) {

        // The subclass comes from getType(), not the runtime class, and passing it to toJson makes
        // Gson write the fields that class declares. Nothing here reverses the code-to-name copy
        // made while reading; fields are written as they stand.
        Api.ModelType type = src.getType();

        if (type == Api.ModelType.MEDICARE) {
            return parser.parse(gson.toJson(src, MedicareCondition.class))
                         .getAsJsonObject();
        }
        else if (type == Api.ModelType.TRICARE) {
            return parser.parse(gson.toJson(src, TricareCondition.class))
                         .getAsJsonObject();
        }
        else if (type == Api.ModelType.EPIC) {
            return parser.parse(gson.toJson(src, EpicCondition.class))
                         .getAsJsonObject();
        }
        else if (type == Api.ModelType.HUMANA) {
            return parser.parse(gson.toJson(src, HumanaCondition.class))
                         .getAsJsonObject();
        }
        else if (type == Api.ModelType.UNITED_HEALTHCARE) {
            return parser.parse(gson.toJson(src, UnitedHealthcareCondition.class))
                         .getAsJsonObject();
        }
        else if (type == Api.ModelType.CARE_SOURCE) {
            return parser.parse(gson.toJson(src, CareSourceCondition.class))
                         .getAsJsonObject();
        }
        else if (type == Api.ModelType.HEALTH_PARTNERS) {
            return parser.parse(gson.toJson(src, HealthPartnersCondition.class))
                         .getAsJsonObject();
        }
        else if (type == Api.ModelType.SELF_ENTERED) {
            return parser.parse(gson.toJson(src, SelfEnteredCondition.class))
                         .getAsJsonObject();
        }
        else if (type == Api.ModelType.VA) {
            return parser.parse(gson.toJson(src, VaCondition.class))
                         .getAsJsonObject();
        }
        else if (type == Api.ModelType.VA_LIGHTHOUSE) {
            return parser.parse(gson.toJson(src, VaLighthouseCondition.class))
                         .getAsJsonObject();
        }
        else {
            // Any type without a branch serializes to null, matching the null that deserialize
            // returns for the same types.
            return null;
        }
    }

}
