/*
 * Immutable track record: media URL, title, description, link and type. Playlist passes null for
 * any absent field.
 */
package com.mivorio.dev601399.app1046429;

class AudioItem {
    final String url;
    final String title;
    final String description;
    final String link;
    final String type;

    AudioItem(String url, String title, String description, String link, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.link = link;
        this.type = type;
    }
}
