/*
 * Web console REST controller that declares no endpoints and no members.
 */
package com.lannetra.server.controller;

import io.swagger.annotations.Api;

import org.springframework.web.bind.annotation.RestController;

@Api(tags = "webConsole 操作类")
@RestController
public class WebConsoleController {




}
