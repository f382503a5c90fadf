/*
 * Pulls URLs out of text by splitting it on single spaces and keeping each token that java.net.URL
 * accepts. FIRST mode stops at the first match, while ALL collects every match.
 */
package com.nordero.chat.CustomLinkPreview;

import java.net.URL;
import java.util.ArrayList;

public class SearchUrls
{

    public  static final int ALL = 0;
    public  static final int FIRST = 1;


    public static ArrayList<String> matches(String text){
        return matches(text,ALL);
    }

    public static ArrayList<String> matches(String text,int mode)
    {
        ArrayList<String> urls = new ArrayList<>();

        String[] params = text.split(" ");

        for(String item : params){

            try{
                URL url = new URL(item);
                urls.add(url.toString());

            }
            catch(Exception e){

            }

            // The check runs after each token, so FIRST mode returns at most one URL.
            if(mode == FIRST && urls.size()>0){
                break;
            }
        }

        return urls;
    }
}
