package SelveVik;

class ModeHolder
{

	ModeHolder()
	{
		mode = ErrorLevel.None;
		enabled = false;
	}

	public ErrorLevel mode;
	public boolean enabled;
}
