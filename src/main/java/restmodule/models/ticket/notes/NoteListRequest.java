/*
 * Wraps a list of notes in one public field that starts empty.
 */
package restmodule.models.ticket.notes;

import java.util.ArrayList;
import java.util.List;

public class NoteListRequest {

    public List<Note> notes = new ArrayList<>();
}
