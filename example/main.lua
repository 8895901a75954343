-- A Corona app's main.lua using the plugins.
local toast = require "plugin.toast"

toast.show("Hello from Lua", {duration = "long", gravity = "TopCenter", offset = {0, 32}})
