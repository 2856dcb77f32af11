public final class Cell 
{
	public int kind;
    public boolean selected, marked;
    
    /**
     * Only kind is stored; the x and y arguments have no effect. Kind 0 means empty, and any
     * positive kind is a tile.
     */
    public Cell(int x, int y, int kind)
    {
        this.kind = kind;
    }
    
    public final boolean isEmpty()
    {
        return kind == 0;
    }
    
    public final void select()      { selected = true; }
    public final void deselect()    { selected = false; }
    public final void mark()        { marked = true; }
    public final void unmark()      { marked = false; }
}
