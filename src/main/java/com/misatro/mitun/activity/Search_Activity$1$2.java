package com.misatro.mitun.activity;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class Search_Activity$1$2 extends TypeToken<ArrayList<Integer>> {
}
