/*
 * Serializable holder of one superior and a list of subordinates. Both start null, and the getter
 * returns the stored list itself, so changes made through it show in this object.
 */
package cn.jaldavel.android.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A user's superior and subordinates, as returned by user/relations.ashx (User.relations).
 */
public class Relations implements Serializable {

	private static final long serialVersionUID = 3152869921794538251L;

	private User superior;
	private ArrayList<User> subordinates;

	public User getSuperior() {
		return superior;
	}

	public void setSuperior(User superior) {
		this.superior = superior;
	}

	public ArrayList<User> getSubordinates() {
		return subordinates;
	}

	public void setSubordinates(ArrayList<User> subordinates) {
		this.subordinates = subordinates;
	}
}
