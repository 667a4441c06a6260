package restmodule.models;

/**
 * One page of a list. isEnd is true when no further page exists. getData is generic so callers
 * read the page as the type they hold (the list, or its element type as declared).
 */
public class Pagination<T> {

    private T data;
    private boolean isEnd;

    public Pagination(T data, boolean isEnd) {
        this.data = data;
        this.isEnd = isEnd;
    }

    @SuppressWarnings("unchecked")
    public <D> D getData() {
        return (D) data;
    }

    public boolean isEnd() {
        return isEnd;
    }
}
