package com.misatro.mitun.activity;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class Search_Activity$1$1 extends TypeToken<ArrayList<Double>> {
}
