// Stand-in for Google Play services' PersonBuffer: a page of Person entries (the real buffer holds
// data sent by the Play services app, which isn't on this machine).
package com.google.android.gms.plus.model.people;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of people that is emptied by close().
 */
public class PersonBuffer {

    private final List<Person> people;

    public PersonBuffer(List<Person> people) {
        this.people = new ArrayList<>(people);
    }

    public int getCount() {
        return people.size();
    }

    public Person get(int position) {
        return people.get(position);
    }

    public void close() {
        people.clear();
    }
}
