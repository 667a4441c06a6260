package restmodule.models.ticket.report;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Inspection reports: the settings of the report wizard and the result of a posted report.
 */
public class ReportModel {

    /**
     * Report settings of the tenant (or of a ticket): the report types it offers, whether photos
     * keep their order, and the logo put on reports.
     */
    public static class Settings {
        @Expose
        @SerializedName("sorting_disabled")
        private boolean sortingDisabled;

        @Expose
        @SerializedName("tenant_logo_url")
        private String tenantLogoUrl;

        @Expose
        @SerializedName("report_types")
        private List<ReportType> reportTypes = new ArrayList<>();

        public boolean isSortingDisabled() {
            return sortingDisabled;
        }

        public String getTenantLogoUrl() {
            return tenantLogoUrl;
        }

        public List<ReportType> getReportTypes() {
            return reportTypes;
        }
    }

    /**
     * A kind of report, with the questions it asks.
     */
    public static class ReportType {
        @Expose
        @SerializedName("id")
        private int id;

        @Expose
        @SerializedName("name")
        private String name;

        @Expose
        @SerializedName("questions")
        private List<String> questions = new ArrayList<>();

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<String> getQuestions() {
            return questions;
        }
    }

    /**
     * A report the server made: its id and the URL of its document.
     */
    public static class ReportResult {
        @Expose
        @SerializedName("id")
        private Integer id;

        @Expose
        @SerializedName("url")
        private String url;

        public Integer getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }
    }
}
