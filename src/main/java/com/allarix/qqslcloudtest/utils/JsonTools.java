package com.allarix.qqslcloudtest.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class JsonTools {
    //将json格式的字符串转成对应的对象
    public static <T> T getObject(String jsonData, Class<T> type) {

        System.out.println("f");
        // Gson returns null for a null or empty jsonData and throws JsonSyntaxException for
        // malformed input.
        return new Gson().fromJson(jsonData, type);
    }

    //将json数组格式的字符串，获得所需要的list数组
    public static <T> List<T> getList(String jsonData, Class<T> type) {
        // getParameterized keeps the element type, so items become T instead of maps.
        return new Gson().fromJson(jsonData, TypeToken.getParameterized(List.class, type).getType());
    }
}
