public final class Cell 
{
	public int kind;
    public boolean selected, marked;
    
    /**
     * Only kind is stored; the two size arguments have no effect. Kind 0 means empty, and any
     * positive kind is a tile.
     */
    public Cell(int size, int size2, int kind)
    {
        this.kind = kind;
    }
    
    public final boolean isEmpty()
    {
        boolean empty = false;
        if (kind == 0)
            empty = true;
        return empty;
    }
    
    public final void select()      { selected = true; }
    public final void deselect()    { selected = false; }
    public final void mark()        { marked = true; }
    public final void unmark()      { marked = false; }
}
