// Stand-in for Google Play services' Person: a Google+ profile (the real one is fetched from
// Google's servers through the Play services app, which aren't reachable here). Here the profile is
// made from the local account's name: "jane.doe@example" gives given name "jane", family name
// "doe". The local account has no photo, profile URL, gender or location.
package com.google.android.gms.plus.model.people;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class Person {

    private final String id;
    private final Name name;
    private final Image image;
    private final String url;
    private final int gender;
    private final String currentLocation;
    private final String language;

    public Person(String id, Name name, Image image, String url, int gender, String currentLocation, String language) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.url = url;
        this.gender = gender;
        this.currentLocation = currentLocation;
        this.language = language;
    }

    /**
     * The id is a number derived from the account name, so the same account always has the same
     * id. The local part of the name (before "@") splits at the first "." into given and family
     * name; without a "." there is no family name.
     */
    public static Person fromAccountName(String accountName) {
        UUID uuid = UUID.nameUUIDFromBytes(accountName.getBytes(StandardCharsets.UTF_8));
        String id = Long.toString(uuid.getMostSignificantBits() & Long.MAX_VALUE);

        int at = accountName.indexOf('@');
        String localPart = at < 0 ? accountName : accountName.substring(0, at);
        int dot = localPart.indexOf('.');
        String givenName = dot < 0 ? localPart : localPart.substring(0, dot);
        String familyName = dot < 0 ? null : localPart.substring(dot + 1).replace('.', ' ');

        return new Person(id, new Name(givenName, familyName), new Image(null), null, Gender.OTHER,
                null, Locale.getDefault().getLanguage());
    }

    public String getId() {
        return id;
    }

    public Name getName() {
        return name;
    }

    public Image getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    /**
     * One of the Gender constants.
     */
    public int getGender() {
        return gender;
    }

    public String getCurrentLocation() {
        return currentLocation;
    }

    public String getLanguage() {
        return language;
    }

    public static final class Gender {

        public static final int MALE = 0;
        public static final int FEMALE = 1;
        public static final int OTHER = 2;

        private Gender() {
        }
    }

    public static final class Name {

        private final String givenName;
        private final String familyName;

        public Name(String givenName, String familyName) {
            this.givenName = givenName;
            this.familyName = familyName;
        }

        public String getGivenName() {
            return givenName;
        }

        public String getFamilyName() {
            return familyName;
        }
    }

    /**
     * The profile photo; its URL is null when there is none.
     */
    public static final class Image {

        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
