/*
 * Gson body for a report, written and read through BaseModel.getGson, so the JSON keys are the
 * @SerializedName values: ticket_id, report_id, photos and answers, with uuid_hash/caption and
 * question/answer inside the nested items. toJson and fromJson are the only conversions.
 * ReportPhotos and ReportAnswers are plain value holders that the two lists carry.
 */
package restmodule.net.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import restmodule.models.BaseModel;

/**
 * Request body of a report: the ticket, the report type, the photos in it and the answers given.
 */
public class ReportWrapper {

    @Expose
    @SerializedName("ticket_id")
    public int ticketId;

    @Expose
    @SerializedName("report_id")
    public int reportId;

    @Expose
    @SerializedName("photos")
    public ArrayList<ReportPhotos> reportPhotos = new ArrayList<>();

    @Expose
    @SerializedName("answers")
    public ArrayList<ReportAnswers> reportAnswers = new ArrayList<>();

    public ReportWrapper(int ticketId, int reportId, ArrayList<ReportPhotos> reportPhotos, ArrayList<ReportAnswers> reportAnswers) {
        this.ticketId = ticketId;
        this.reportId = reportId;
        // These assignments replace the empty lists the field initialisers made, so passing null
        // leaves that list null rather than empty.
        this.reportPhotos = reportPhotos;
        this.reportAnswers = reportAnswers;
    }

    public static String toJson(ReportWrapper wrapper) {
        // A null wrapper gives null here rather than the JSON text "null" that Gson would write.
        return wrapper != null ? BaseModel.getGson().toJson(wrapper) : null;
    }

    public static ReportWrapper fromJson(String json) {
        // Gson returns null for a null json string, which mirrors toJson's null case.
        return BaseModel.getGson().fromJson(json, ReportWrapper.class);
    }

    /**
     * A photo in the report, by its uuid, with its caption.
     */
    public static class ReportPhotos {
        @Expose
        @SerializedName("uuid_hash")
        private String uuidHash;

        @Expose
        @SerializedName("caption")
        private String caption;

        public ReportPhotos(String uuidHash, String caption) {
            this.uuidHash = uuidHash;
            this.caption = caption;
        }

        public String getUuidHash() {
            return uuidHash;
        }

        /**
         * uuidHash is the only field with a setter, so a photo's uuid can be replaced after
         * construction while its caption cannot.
         */
        public void setUuidHash(String uuidHash) {
            this.uuidHash = uuidHash;
        }

        public String getCaption() {
            return caption;
        }
    }

    /**
     * The answer given to one question of the report.
     */
    public static class ReportAnswers {
        @Expose
        @SerializedName("question")
        private String question;

        @Expose
        @SerializedName("answer")
        private String answer;

        public ReportAnswers(String question, String answer) {
            this.question = question;
            this.answer = answer;
        }

        public String getQuestion() {
            return question;
        }

        public String getAnswer() {
            return answer;
        }
    }
}
