package unnamed;

/* forward stub, see README.txt */
public final class WeatherEffect {
	public int particles;
	public final void update() { }
}
