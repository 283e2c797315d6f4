package com.velsatia.tube.engine;
public class Engine { public static String call(String cmd, String[] args) { return "{\"engine\":1}"; } }
