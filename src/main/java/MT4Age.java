/**
 * Keeps the latest modification time seen across files and other ages. Comparisons use the sign of
 * a difference, so isOlderThan is true when this age holds the larger value.
 */
public class MT4Age {
	long age = 0;

	// see Ager Interface

	public long getAge() {
		return age;
	}

	void update(MT4File file) {
		if(!file.exists()) return;
		long lm = file.lastModified();
		if(this.age - lm < 0) this.age = lm;
	}

	void update(MT4Age other) {
		if(this.age - other.age < 0) this.age = other.age;
	}

	void update(Ager other) {
		if(this.age - other.getAge() < 0) this.age = other.getAge();
	}

	boolean isOlderThan(MT4Age other) {
		return this.age - other.age > 0;
	}

	boolean isOlderThan(Ager other) {
		return this.age - other.getAge() > 0;
	}

	interface Ager {

		public long getAge();

	}

}
